/*
 * Loads the student's workbooks with a background HTTP task and shows them in a grid, with the
 * last opened book moved to the first cell. A tap on a cell opens its sections in
 * BookSectionActivityV2, then moves that book to the front of the list and stores its id in
 * preferences. onResume redraws the grid so the new order shows on return, and the stored id is
 * what the next load uses to reorder the server's list.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.view2.ViewFinder;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.view.ProgressAnimationView;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.BookInfo;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.AsyncTaskUtils;
import com.galtelio.edu.zxapp.util.UserSession;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.io.Serializable;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class StudentBook2Activity extends RoboForActionBarActivity implements View.OnClickListener {

	@InjectView(R.id.bookShelf)
	private GridView bookShelf;

	@InjectView(R.id.progress_view)
	private ProgressAnimationView progressView;

	@InjectView(R.id.no_book_layout)
	private View noBookLayout;

	@Inject
	private ResultApi bookService;

	private BookShelfLoadTask loadTask;
	/**
	 * Null until the first non-empty load; the adapter counts zero items while it is null.
	 */
	private List<BookInfo> books;
	private BookGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_book2);
		setLeftText("返回");
		setTitle("练习册");

		initAdapter();
		progressView.setListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBooks();
			}
		});
		loadBooks();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid so an order changed by moveBookToFront shows when the user comes back.
		adapter.notifyDataSetChanged();
	}

	private void initAdapter() {
		adapter = new BookGridAdapter();
		bookShelf.setAdapter(adapter);
	}

	private void moveBookToFront(int currentItem) {
		// For example, tapping position 2 of [A, B, C] gives [C, A, B] and stores C's id.
		BookInfo book = books.remove(currentItem);
		books.add(0, book);
		VersionUpdatePrefs.putString(this, "bookId", book.getBookId());
	}

	private void loadBooks() {
		// Stops a second task from starting while one is running or has succeeded; the progress
		// view's listener calls this again to retry.
		if (loadTask == null || loadTask.isFailed() || loadTask.isCancelled()) {
			progressView.show();
			loadTask = new BookShelfLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	class BookShelfLoadTask extends HttpAsyncTask<String, Void, List<BookInfo>> {

		@Override
		protected List<BookInfo> runInBackground(String... params) throws Exception {
			LoginInfo info = UserSession.getLoginInfo();
			return bookService.getBooks(info.getAccess_token(), info.getStudentId());
		}

		@Override
		protected void onSuccess(List<BookInfo> result) {
			progressView.hide();
			// An empty or null result shows the no-book layout and leaves books unchanged.
			if (result == null || result.size() == 0) {
				noBookLayout.setVisibility(View.VISIBLE);
			} else {
				moveLastOpenedBookFirst(result);
				books = result;
				adapter.notifyDataSetChanged();
			}
		}

		private void moveLastOpenedBookFirst(List<BookInfo> result) {
			String lastBookId = VersionUpdatePrefs.getStringOr(StudentBook2Activity.this, "bookId", null);
			// If the stored id is not in the list, lastIndex stays 0 and the order is kept, and a
			// match at index 0 is also left alone. For example, a match at index 3 of [A, B, C, D]
			// gives [D, A, B, C].
			if (Strings.notEmpty(lastBookId)) {
				int lastIndex = 0;
				for (int i = 0; i < result.size(); i++) {
					if (lastBookId.equals(result.get(i).getBookId())) {
						lastIndex = i;
						break;
					}
				}
				if (lastIndex > 0) {
					result.add(0, result.remove(lastIndex));
				}
			}
		}

		@Override
		protected void onError(HttpResponse<List<BookInfo>> resp, Exception e) {
			AlertHelper.showError(StudentBook2Activity.this, e);
			progressView.hideProgress();
		}
	}

	class BookGridAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getBook(position);
		}

		@Override
		public int getCount() {
			return books == null ? 0 : books.size();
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
			if (convertView == null) {
				// A recycled cell is reused as it is; only its texts, tag and listener are reset
				// below.
				convertView = getLayoutInflater().inflate(R.layout.gridview_book_items2, null);
			}
			TextView tvBook = ViewFinder.findView(convertView, R.id.tv_book);
			TextView tvGrade = ViewFinder.findView(convertView, R.id.tv_grade);
			View llBook = ViewFinder.findView(convertView, R.id.ll_book);

			BookInfo bookInfo = getBook(position);
			tvBook.setText(bookInfo.getBookName());
			String semesterRange = bookInfo.getSemesterRange();
			// A semesterRange of first adds 上, and any other value, null included, adds 下.
			tvGrade.setText(bookInfo.getGradeName() + ("first".equals(semesterRange) ? "上" : "下"));
			// The tag carries the position that onClick reads back; it is reset on every bind, so
			// it follows any reordering.
			llBook.setTag(position);
			llBook.setOnClickListener(StudentBook2Activity.this);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_book:
			int position = (Integer) v.getTag();
			BookInfo book = books.get(position);
			Intent intent = new Intent(StudentBook2Activity.this, BookSectionActivityV2.class);
			intent.putExtra("sectionInfoList", (Serializable) book.getSections());
			intent.putExtra("bookId", book.getBookId());
			intent.putExtra("title", book.getBookName());
			startActivity(intent);

			// The list is reordered only after the intent is built, so the extras describe the
			// tapped book.
			moveBookToFront(position);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The load task is cancelled and dropped before the activity is torn down.
		AsyncTaskUtils.cancelTask(loadTask);
		loadTask = null;
		super.onDestroy();
	}
}
