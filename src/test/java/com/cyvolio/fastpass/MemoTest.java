package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.record.list.BatchInfo;
import com.cyvolio.fastpass.wb.record.list.BatchListInfo;
import com.cyvolio.fastpass.wb.record.list.Memo;

/** MemoActivity: a coloured memo submitted to the stand-in, modified, and kept as a draft when it cannot go. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	@Before
	public void loggedOut() {
		WalkBox.clearUserInfo(); // the singleton outlives a test
	}

	/** The user's memos as the app lists them (WalkBox.getRecordList with the memo class). */
	static List<BatchInfo> memos() throws Exception {
		final BatchListInfo[] out = new BatchListInfo[1];
		WalkBox.getInstance().getRecordList(0, 10, UtilAndroid.getPeerId(RuntimeEnvironment.getApplication()),
				WalkBox.LIST_TYPE_MEMO, 1, null, new WalkBox.WalkboxUIListener() {
					public void onCompleted(int error, Object result, Object tag) {
						out[0] = error == 0 ? (BatchListInfo) result : new BatchListInfo();
					}
				});
		waitFor(() -> out[0] != null);
		return out[0].batchInfos;
	}

	static void submit(MemoActivity a, String text) {
		((EditText) a.findViewById(R.id.add_memo_content)).setText(text);
		a.findViewById(R.id.head_view_right_tv).performClick();
	}

	@Test
	public void submitsColouredMemoThenModifiesItKeepingTheDraft() throws Exception {
		HomeTimelineTest.login(cloudRule.cloud, "memo@mail.example");
		MemoActivity a = Robolectric.buildActivity(MemoActivity.class).setup().get();
		// the colour strip: a touch lifted on its second row picks red
		View strip = a.findViewById(R.id.add_memo_color);
		float row = strip.getHeight() / 5f;
		strip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row * 1.25f, 0));
		assertEquals(1, PreferenceHelper.getInt(a, "memo_bg_idx", -1));
		assertEquals(Color.parseColor("#FEE6E6"),
				((ColorDrawable) a.findViewById(R.id.add_memo_content).getBackground()).getColor());

		submit(a, "Buy milk & eggs");
		waitFor(() -> "".equals(PreferenceHelper.getString(a, "memo_draft", null)));
		List<BatchInfo> list = memos();
		assertEquals(1, list.size());
		Memo memo = (Memo) list.get(0);
		assertEquals("Buy milk & eggs", memo.content);

		// a new memo's draft, then the memo opened as its bubble opens it and modified
		PreferenceHelper.setString(a, "memo_draft", "half a thought");
		Intent modify = new Intent(a, MemoActivity.class)
				.putExtra(a.getString(R.string.modify_memo_content), memo.content)
				.putExtra(a.getString(R.string.modify_memo_batch), memo.batchid);
		MemoActivity m = Robolectric.buildActivity(MemoActivity.class, modify).setup().get();
		assertEquals("Buy milk & eggs", ((EditText) m.findViewById(R.id.add_memo_content)).getText().toString());
		submit(m, "Buy milk, eggs, bread");
		waitFor(() -> ((EditText) m.findViewById(R.id.add_memo_content)).getText().length() == 0);
		list = memos();
		assertEquals(1, list.size());
		assertEquals(memo.batchid, list.get(0).batchid);
		assertEquals("Buy milk, eggs, bread", ((Memo) list.get(0)).content);
		assertEquals("half a thought", PreferenceHelper.getString(m, "memo_draft", null));
	}

	@Test
	public void notLoggedInOpensLoginAndKeepsTheDraft() throws Exception {
		MemoActivity a = Robolectric.buildActivity(MemoActivity.class).setup().get();
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		submit(a, "remember the keys");
		assertTrue(a.isFinishing());
		assertEquals("remember the keys", PreferenceHelper.getString(a, "memo_draft", null));

		MemoActivity again = Robolectric.buildActivity(MemoActivity.class).setup().get();
		assertEquals("remember the keys",
				((EditText) again.findViewById(R.id.add_memo_content)).getText().toString());
	}
}
