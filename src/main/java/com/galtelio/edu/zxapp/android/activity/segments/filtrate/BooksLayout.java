/*
 * Shows a two-level picker: a grid of the student's books and, under it, a grid of the sections of
 * whichever book is selected. The book list is fetched once by BooksLoadTask, on the first global
 * layout pass in which the view is visible. On success both adapters are refreshed from the shared
 * books field. Both adapters read books, selectedBook, selectedSection and expanded directly, so
 * each change to these fields is followed by notifyDataSetChanged on the affected adapter. Callers
 * read the choice through getSelectedSectionId and getSelectedText, which return null until a book
 * with sections is loaded.
 */
package com.galtelio.edu.zxapp.android.activity.segments.filtrate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.util.CollectionUtils;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.view.MultiGridView;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.BookInfo;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.SectionInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.DisplayUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Strings;

public class BooksLayout extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private MultiGridView gridBooks;
    private TextView tvDown;
    private MultiGridView gridSections;
    private ProgressAnimationView progressView;
    private View noBookMessage;
    private View bookContent;

    private BookAdapter bookAdapter;
    private SectionAdapter sectionAdapter;
    private List<BookInfo> books;
    /**
     * When false and there are more than two books, the book grid shows only the first two;
     * toggled by the tv_down arrow.
     */
    private boolean expanded;

    @Inject
    private ResultApi bookService;
    private BooksLoadTask loadTask;
    /**
     * Positions in books and in the selected book's section list; both start at 0, and
     * selectedSection is reset to 0 whenever the book changes.
     */
    private int selectedBook = 0;
    private int selectedSection = 0;
    /**
     * Guards the one-time load in the global layout listener.
     */
    private boolean firstLoad = true;

    public BooksLayout(Context context) {
        super(context);
        initView();
    }

    public BooksLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BooksLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // The layout must be inflated before bindViews looks up its children. RoboGuice then fills
        // the @Inject fields such as bookService; the first load waits for a layout pass, so
        // bookService is set before it is used.
        inflate(getContext(), R.layout.view_books, this);
        bindViews();
        RoboGuice.getInjector(getContext()).injectMembers(this);
        RoboGuice.getInjector(getContext()).injectViewMembers(this);
    }

    private void bindViews() {
        gridBooks = (MultiGridView) findViewById(R.id.gv_books);
        tvDown = (TextView) findViewById(R.id.tv_down);
        gridSections = (MultiGridView) findViewById(R.id.gv_sections);
        progressView = (ProgressAnimationView) findViewById(R.id.progress_view);
        noBookMessage = findViewById(R.id.tv_no_book_message);
        bookContent = findViewById(R.id.ll_book_content);

        tvDown.setOnClickListener(this);
        bookAdapter = new BookAdapter();
        gridBooks.setAdapter(bookAdapter);
        sectionAdapter = new SectionAdapter();
        gridSections.setAdapter(sectionAdapter);
        gridBooks.setOnItemClickListener(this);
        gridSections.setOnItemClickListener(this);
        // Clicking the progress view hides it and starts a fresh load, which is how a failed
        // request is retried.
        progressView.setListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                progressView.hide();
                loadBooks();
            }
        });
        // The listener stays registered, but firstLoad is cleared before loading, so only the
        // first layout pass in which isShown() is true triggers a request; later passes do
        // nothing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isShown() && firstLoad) {
                    firstLoad = false;
                    loadBooks();
                }
            }
        });
    }

    private void loadBooks() {
        progressView.show();
        // Cancels any task still held in loadTask before starting a new one, so a retry replaces
        // the earlier request instead of running beside it.
        AsyncTaskUtils.cancelTask(loadTask);
        loadTask = new BooksLoadTask();
        loadTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Only tv_down registers this listener. Flipping expanded changes BookAdapter.getCount, so
        // the grid is refreshed; the arrow drawable points up while expanded.
        expanded = !expanded;
        tvDown.setBackgroundResource(expanded ? R.drawable.ico_arrowup_g : R.drawable.ico_arrowdown_g);
        bookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking another book resets the section to 0, because the old index refers to the
        // previous book's list and could be past the end of the new one. The section adapter is
        // refreshed since its rows come from books.get(selectedBook). Clicking the already
        // selected item does nothing.
        if (parent == gridBooks && selectedBook != position) {
            selectedBook = position;
            bookAdapter.notifyDataSetChanged();

            selectedSection = 0;
            sectionAdapter.notifyDataSetChanged();
        }
        if (parent == gridSections && selectedSection != position) {
            selectedSection = position;
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the in-flight request so its callbacks do not update views of a layout that has
        // left the window.
        AsyncTaskUtils.cancelTask(loadTask);
        loadTask = null;
        super.onDetachedFromWindow();
    }

    public String getSelectedSectionId() {
        // Stays null when no books are loaded, or when the selected book's section list is null or
        // empty.
        String sectionId = null;
        if (books != null && !books.isEmpty()) {
            List<SectionInfo> sections = books.get(selectedBook).getSections();
            if (sections != null && !sections.isEmpty()) {
                sectionId = sections.get(selectedSection).getSectionId();
            }
        }
        return sectionId;
    }

    public String getSelectedText() {
        String selectedText = null;
        if (books != null && !books.isEmpty()) {
            List<SectionInfo> sections = books.get(selectedBook).getSections();
            if (sections != null && !sections.isEmpty()) {
                // Example: book name Maths and section name Fractions give Maths - Fractions; the
                // same null cases as getSelectedSectionId apply.
                selectedText = books.get(selectedBook).getBookName() + " - " + sections.get(selectedSection).getSectionName();
            }
        }
        return selectedText;
    }

    private void showNoBookMessage() {
        bookContent.setVisibility(GONE);
        noBookMessage.setVisibility(VISIBLE);
    }

    class BooksLoadTask extends HttpAsyncTask<String, Void, List<BookInfo>> {

        @Override
        protected List<BookInfo> runInBackground(String... params) throws Exception {
            LoginInfo loginInfo = UserSession.getLoginInfo();
            // Runs off the main thread; the token and student id come from the current UserSession
            // login info.
            return bookService.getBooks(loginInfo.getAccess_token(), loginInfo.getStudentId());
        }

        @Override
        protected void onSuccess(List<BookInfo> books) {
            // The list is stored before notifying so both adapters count and bind from the new
            // data; a null or empty result swaps the book content for the no-book message.
            progressView.hide();
            BooksLayout.this.books = books;
            bookAdapter.notifyDataSetChanged();
            sectionAdapter.notifyDataSetChanged();
            if (CollectionUtils.isEmpty(books)) {
                showNoBookMessage();
            }
        }

        @Override
        protected void onError(HttpResponse<List<BookInfo>> response, Exception exception) {
            // Shows the exception in an alert and calls hideProgress; the listener set in
            // bindViews reloads when the progress view is clicked.
            AlertHelper.showError(BooksLayout.this.getContext(), exception);
            progressView.hideProgress();
        }

    }

    class BookAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Caps the grid at two items while collapsed. With 5 books it returns 2 collapsed and
            // 5 expanded; with 1 or 2 books it returns the size either way; before any load it
            // returns 0.
            int count;
            if (books == null) {
                count = 0;
            } else if (books.size() <= 2) {
                count = books.size();
            } else {
                if (expanded) {
                    count = books.size();
                } else {
                    count = 2;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getBook(position);
        }

        public BookInfo getBook(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only freshly inflated views get the 60 dp label height; recycled views already carry
            // it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridview_books_item, parent, false);

                // 一个默认高度值
                TextView tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
                ViewGroup.LayoutParams params = tvLabel.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getContext(), 60);
                tvLabel.setLayoutParams(params);
            }

            // Selection state is set on every bind because a recycled view may still be marked
            // selected from another position.
            if (position == selectedBook) {
                convertView.findViewById(R.id.tv_label).setSelected(true);
            } else {
                convertView.findViewById(R.id.tv_label).setSelected(false);
            }

            BookInfo bookInfo = getBook(position);
            // A semesterRange of first appends 上 to the grade name, and any other value, null
            // included, appends 下. For example, gradeName G7 with first gives G7上, shown under the
            // book name on a second line.
            String grade = "first".equals(bookInfo.getSemesterRange()) ? "上" : "下";
            grade = bookInfo.getGradeName() + grade;

            ((TextView) convertView.findViewById(R.id.tv_label)).setText(bookInfo.getBookName() + "\n" + grade);
            return convertView;
        }

    }

    class SectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts the sections of the currently selected book, or 0 when nothing is loaded or
            // that book's section list is null.
            int count = 0;
            if (books != null && !books.isEmpty()) {
                List<SectionInfo> sections = books.get(selectedBook).getSections();
                if (sections == null) {
                    count = 0;
                } else {
                    count = sections.size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return getSection(position);
        }

        public SectionInfo getSection(int position) {
            // Indexes into the selected book's sections, so this adapter must be notified whenever
            // selectedBook changes.
            return books.get(selectedBook).getSections().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridview_books_item, parent, false);
            }

            // Set on every bind for the same recycling reason as in BookAdapter.
            if (position == selectedSection) {
                convertView.findViewById(R.id.tv_label).setSelected(true);
            } else {
                convertView.findViewById(R.id.tv_label).setSelected(false);
            }

            ((TextView) convertView.findViewById(R.id.tv_label)).setText(getSectionTitle(position));
            return convertView;
        }

        /**
         * Shortens a section name for the grid label. An empty name becomes 未知章节. A name
         * containing 第…章 is cut right after the first 章, so 第三章 函数 becomes 第三章, keeping any text
         * before 第. Any other name is cut to its first 5 characters, so Introduction becomes
         * Intro.
         */
        private String getSectionTitle(int position) {
            String value = getSection(position).getSectionName();
            if (Strings.isEmpty(value)) {
                value = "未知章节";
            } else {
                String extracted = value.replaceAll("(第.*?章).*", "$1");
                // An unchanged result means the pattern did not match, which is what selects the
                // truncation branch.
                if (extracted.equals(value)) {
                    if (value.length() > 5) {
                        value = value.substring(0, 5);
                    }
                } else {
                    value = extracted;
                }
            }

            return value;
        }

    }

}
