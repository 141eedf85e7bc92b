/*
 * Exercises the inbox, message detail and send screens against the site, signed in as Linh,
 * checking both the rows on screen and the inbox the site stores afterwards. inbox() signs in,
 * starts MessageActivity and waits for rows; longInbox first adds 25 messages so the inbox spans
 * two pages and ends scrolled to page 1's last row. The row helpers read only the list's child
 * views that carry a checkbox, which are the rows currently laid out. detail() opens the first row
 * and builds MessageDetailActivity from the intent the inbox started for a result.
 */
package com.vs.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vs.dating.view.LoginActivity;
import com.vs.dating.view.MessageActivity;
import com.vs.dating.view.MessageDetailActivity;
import com.vs.dating.view.ProfileActivity;
import com.vs.dating.view.SendMessageActivity;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends SiteTestBase {

    /**
     * Every test signs in as this member; her inbox starts with three messages, the two newest
     * unread.
     */
    private static final String LINH = "linh.nguyen@example.com";

    @Test
    public void inboxListsNewestFirstAndDeletesTheCheckedOnes() throws Exception {
        MessageActivity inbox = inbox();
        // "*" marks rows whose new-status view is shown, and the order is newest first.
        assertEquals("[Nice profile*, Hello from Houston*, Coffee?]", rows(inbox).toString());
        // Ticking chkAll ticks all three, and unticking the first keeps it, so after the delete
        // the only message left is the first row, site message id 3.
        inbox.findViewById(R.id.chkAll).performClick();
        rowViews(inbox).get(0).findViewById(R.id.chkBox).performClick(); // unticks the first
        inbox.findViewById(R.id.deleteMessage).performClick();
        waitFor(() -> rowViews(inbox).size() == 1);
        assertEquals(1, site.getInbox(LINH).size());
        assertTrue(site.getInbox(LINH).get(0).startsWith("id=3 "));
    }

    @Test
    public void scrolledRowsShowTheirOwnStateAndDeleteTheTickedOnes() throws Exception {
        // The 25 added notes are newer than the three older messages, so page 1 holds Notes 25
        // down to 1 and its end shows read notes only, none marked.
        MessageActivity inbox = longInbox();
        String shown = rows(inbox).toString();
        assertFalse(shown, shown.contains("*"));
        List<View> rows = rowViews(inbox);
        // Scrolling back to the top recycles the row views, so the checks that follow show the
        // tick follows the message, not the recycled view.
        rows.get(rows.size() - 1).findViewById(R.id.chkBox).performClick(); // Note 1, the page's last
        while (list(inbox).canScrollList(-1)) {
            list(inbox).scrollListBy(-100);
        }
        assertEquals("[]", ticked(inbox).toString());
        toEnd(inbox);
        assertEquals("[Note 1]", ticked(inbox).toString()); // the tick stayed with its message
        ListAdapter page = list(inbox).getAdapter();
        inbox.findViewById(R.id.deleteMessage).performClick();
        // A reload installs a new adapter, so comparing adapter identity detects that the delete
        // finished; 28 minus Note 1 leaves 27.
        waitFor(() -> list(inbox).getAdapter() != page); // deleted, then the page reloaded
        assertEquals(27, site.getInbox(LINH).size());
        assertFalse(site.getInbox(LINH).toString().contains("title=Note 1 |"));

        // Page 1 now holds 25 of the 27 messages, so deleting all of them leaves 2 on the site,
        // including rows that were off screen.
        inbox.findViewById(R.id.chkAll).performClick(); // every message of the page, on screen or not
        inbox.findViewById(R.id.deleteMessage).performClick();
        waitFor(() -> site.getInbox(LINH).size() == 2);
    }

    @Test
    public void pullingUpPagesOnlyPastAFullPage() throws Exception {
        MessageActivity inbox = longInbox();
        // The first pull loads page 2, the three older messages; that page is short of 25 rows, so
        // the second pull leaves the same rows.
        pullUp(inbox);
        assertEquals("[Nice profile*, Hello from Houston*, Coffee?]", rows(inbox).toString());
        pullUp(inbox);
        assertEquals("[Nice profile*, Hello from Houston*, Coffee?]", rows(inbox).toString());
    }

    @Test
    public void readingShowsTheMessageWhichOpensTheSenderAndReplies() throws Exception {
        MessageDetailActivity detail = detail(inbox());
        // The first row is Tuan Ngo's "Nice profile", and the reply title is prefilled with "Re: "
        // before it.
        assertEquals("Nice profile|Tuan Ngo|2024-06-23 18:40|Your hiking photos are great.|Re: Nice profile",
                text(detail, R.id.title) + "|" + text(detail, R.id.sender) + "|" + text(detail, R.id.date) + "|"
                        + text(detail, R.id.message) + "|" + text(detail, R.id.reply_title));
        detail.findViewById(R.id.sender).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName() + " 1010", profile.getComponent().getClassName() + " " + profile.getStringExtra("id"));
        ((TextView) detail.findViewById(R.id.reply_message)).setText("Thank you!");
        // A sent reply finishes the activity; the site stores it unread in Tuan's inbox from
        // member 1001 and marks Linh's original replied=yes.
        detail.findViewById(R.id.sendAction).performClick();
        waitFor(detail::isFinishing);
        assertTrue(site.getInbox("tuan.ngo@example.com").get(0).matches("id=\\d+ \\| from=1001 .* title=Re: Nice profile \\| body=Thank you! \\| read=no .*"));
        assertTrue(site.getInbox(LINH).get(0).endsWith("replied=yes"));
    }

    @Test
    public void detailTellsAFailedReplyAndDeletes() throws Exception {
        MessageActivity inbox = inbox();
        MessageDetailActivity failed = detail(inbox);
        // With the empty reply refused the activity stays open; a second detail, opened from the
        // same inbox, then deletes message id 3, leaving 2.
        failed.findViewById(R.id.sendAction).performClick(); // an empty reply, which the site refuses
        waitFor(() -> ShadowToast.showedToast(failed.getString(R.string.message_replied_fail)));
        assertFalse(failed.isFinishing()); // the reply stays to try again
        MessageDetailActivity detail = detail(inbox);
        detail.findViewById(R.id.deleteAction).performClick();
        waitFor(detail::isFinishing);
        assertEquals(2, site.getInbox(LINH).size());
        assertFalse(site.getInbox(LINH).toString().contains("id=3 "));
    }

    @Test
    public void profileSendsAMessageOnceSignedIn() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("id", "1002"))
                .setup().get();
        waitFor(() -> text(profile, R.id.name).equals("Minh Tran"));
        // Signed out, the send button opens LoginActivity; after signIn the same button opens
        // SendMessageActivity, built from the intent the profile started.
        profile.findViewById(R.id.send_email).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        signIn(LINH, "linh1234");
        profile.findViewById(R.id.send_email).performClick();
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("Minh Tran", text(send, R.id.recipient));
        send.findViewById(R.id.sendAction).performClick(); // an empty body, which the site refuses
        waitFor(() -> ShadowToast.showedToast(send.getString(R.string.message_replied_fail)));
        assertFalse(send.isFinishing());
        ((TextView) send.findViewById(R.id.subject)).setText("Dinner?");
        ((TextView) send.findViewById(R.id.reply_message)).setText("Friday at seven?");
        send.findViewById(R.id.sendAction).performClick();
        waitFor(send::isFinishing);
        // The "?" in title and body is escaped because matches() reads the pattern as a regular
        // expression.
        assertTrue(site.getInbox("minh.tran@example.com").get(0).matches("id=\\d+ \\| from=1001 .* title=Dinner\\? \\| body=Friday at seven\\? \\| read=no .*"));
    }

    private MessageActivity inbox() throws Exception {
        // Signing in comes before building the activity so its first load is Linh's inbox; touch
        // mode is set before the views are created.
        signIn(LINH, "linh1234");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger, as on a phone
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitFor(() -> !rowViews(inbox).isEmpty());
        return inbox;
    }

    /** An inbox of 28, the newest 5 unread, scrolled to the end of page 1 (25 rows). */
    private MessageActivity longInbox() throws Exception {
        // The dates 2025-01-01 to 2025-01-25 are later than the older messages (the newest is
        // 2024-06-23), and only Notes 21 to 25 are unread, matching the newest five.
        for (int i = 1; i <= 25; i++) {
            site.addRecord(String.format("message from=1002 | to=1001 | date=2025-01-%02d 10:00 | read=%s | title=Note %d | body=x",
                    i, i > 20 ? "no" : "yes", i));
        }
        MessageActivity inbox = inbox();
        toEnd(inbox);
        return inbox;
    }

    /** Opens the first row of the inbox and waits for the message. */
    private static MessageDetailActivity detail(MessageActivity inbox) {
        list(inbox).performItemClick(rowViews(inbox).get(0), 1, 0);
        // The inbox starts the detail for a result, so its intent is taken from the for-result
        // queue, not from getNextStartedActivity.
        Intent open = shadowOf(inbox).getNextStartedActivityForResult().intent;
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        // A non-empty message body means the detail has finished loading from the site.
        waitFor(() -> text(detail, R.id.message).length() > 0);
        return detail;
    }

    /** The rows on screen, as their titles with "*" for those marked new. */
    private static List<String> rows(MessageActivity inbox) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(inbox)) {
            rows.add(text(row, R.id.title) + (row.findViewById(R.id.new_status).isShown() ? "*" : ""));
        }
        return rows;
    }

    private static List<String> ticked(MessageActivity inbox) {
        List<String> ticked = new ArrayList<>();
        for (View row : rowViews(inbox)) {
            if (((CheckBox) row.findViewById(R.id.chkBox)).isChecked()) {
                ticked.add(text(row, R.id.title));
            }
        }
        return ticked;
    }

    private static List<View> rowViews(MessageActivity inbox) {
        idleFor(50);
        ListView list = list(inbox);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children with a checkbox count as message rows, which leaves out any header or
            // footer views of the list.
            if (list.getChildAt(i).findViewById(R.id.chkBox) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Scrolls the list to its end, as a finger does. */
    private static void toEnd(MessageActivity inbox) {
        idleFor(1000);
        ListView list = list(inbox);
        // After idling 1000 ms it scrolls 100 pixels at a time until the list cannot scroll
        // further down.
        while (list.canScrollList(1)) {
            list.scrollListBy(100);
        }
    }

    /** Drags the list's end up, as a finger does, and waits for the page. */
    private static void pullUp(MessageActivity inbox) {
        PullToRefreshListView list = (PullToRefreshListView) inbox.findViewById(R.id.messageList);
        toEnd(inbox);
        long t = SystemClock.uptimeMillis();
        // A down at y 300, moves to 280, 200 and 0, then up at 0, 20 ms apart: a 300-pixel upward
        // drag at the list's end, which must start a refresh at once.
        int[] ys = {300, 280, 200, 0, 0};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
        }
        assertTrue(list.isRefreshing());
        waitFor(() -> !list.isRefreshing());
    }

    private static ListView list(MessageActivity inbox) {
        return ((PullToRefreshListView) inbox.findViewById(R.id.messageList)).getRefreshableView();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
