/*
 * Loads the student's workbooks with a background HTTP task and shows one book per page in a
 * ViewPager. A successful non-empty load stores the list and sets a fresh BookPagerAdapter, whose
 * pages each carry their position as a tag. A tap on a page scrolls to it if needed and opens
 * BookSectionActivity with that book's sections, id and name.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.BookInfo;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.UserSession;

import java.io.Serializable;
import java.util.List;

import roboguice.inject.InjectView;

public class StudentBookActivity extends RoboForActionBarActivity implements View.OnClickListener {

	@InjectView(R.id.books_pager)
	private ViewPager booksPager;

	@InjectView(R.id.progress_view)
	private ProgressAnimationView progressView;

	@InjectView(R.id.no_book_layout)
	private View noBookLayout;

	@Inject
	private ResultApi bookService;

	private BookPagerLoadTask loadTask;

	private List<BookInfo> books;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_book);
		setLeftText("返回");
		setTitle("练习册");

		progressView.setListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBooks();
			}
		});
		loadBooks();
	}

	private void loadBooks() {
		// A reload happens only when there is no task or the last one failed
		// or was cancelled.
		if (loadTask == null || loadTask.isFailed() || loadTask.isCancelled()) {
			progressView.show();
			loadTask = new BookPagerLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	class BookPagerLoadTask extends HttpAsyncTask<String, Void, List<BookInfo>> {

		@Override
		protected List<BookInfo> runInBackground(String... params) throws Exception {
			LoginInfo info = UserSession.getLoginInfo();
			return bookService.getBooks(info.getAccess_token(), info.getStudentId());
		}

		@Override
		protected void onSuccess(List<BookInfo> result) {
			progressView.hide();
			// An empty or null result shows the no-book layout and sets no adapter.
			if (result == null || result.size() == 0) {
				noBookLayout.setVisibility(View.VISIBLE);
			} else {
				books = result;
				// A new adapter is set on every successful load, so the pager rebuilds its pages
				// from the new list.
				booksPager.setAdapter(new BookPagerAdapter());
			}
		}

		@Override
		protected void onError(HttpResponse<List<BookInfo>> resp, Exception e) {
			AlertHelper.showError(StudentBookActivity.this, e);
			progressView.hideProgress();
		}
	}

	class BookPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createBookView(container, position);
		}

		@Override
		public int getCount() {
			return books == null ? 0 : books.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that createBookView added to the container.
			container.removeView((View) object);
		}

		public View createBookView(ViewGroup container, int position) {
			// The page is inflated without a parent and added to the container by hand, as a
			// PagerAdapter must do before instantiateItem returns.
			View view = LayoutInflater.from(StudentBookActivity.this).inflate(R.layout.viewpager_student_books_item,
					null);
			TextView txtBook = (TextView) view.findViewById(R.id.book_txt);
			BookInfo bookInfo = books.get(position);
			txtBook.setText(bookInfo.getBookName());
			// The page index stored here is what onClick reads back.
			view.setTag(position);
			view.setOnClickListener(StudentBookActivity.this);
			container.addView(view);
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		// Only pages register this listener, so every clicked view carries an Integer tag.
		int position = (Integer) v.getTag();
		// A tap on a page other than the current one first scrolls it into place with animation;
		// the book opens either way.
		if (position != booksPager.getCurrentItem()) {
			booksPager.setCurrentItem(position, true);
		}
		BookInfo book = books.get(position);
		Intent intent = new Intent(this, BookSectionActivity.class);
		intent.putExtra("sectionInfoList", (Serializable) book.getSections());
		intent.putExtra("bookId", book.getBookId());
		intent.putExtra("title", book.getBookName());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The load task is cancelled and dropped before the activity is torn down.
		AsyncTaskUtils.cancelTask(loadTask);
		loadTask = null;
		super.onDestroy();
	}
}
