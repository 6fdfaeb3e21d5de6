/*
 * Drives BoundDeviceListActivity through the pages it swaps into R.id.fragment. SearchFragment
 * shows while discovery runs. After ten seconds it gives way to DeviceListFragment if a new pen
 * was found, or to MatchingFailureFragment if none was. A row then opens the password dialog, and
 * a right password leads to ConnectionSuccessFragment. The properties neolab.pen.password and
 * neolab.pen.tries set the password that is accepted and the number of tries the dialog shows, as
 * the assertions bear out. Looper time is moved on with idleFor, so the ten second search and the
 * success countdown run without real waiting.
 */
package com.galtelio.edu.zxapp.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;
import com.galtelio.edu.zxapp.android.fragment.ConnectionSuccessFragment;
import com.galtelio.edu.zxapp.android.fragment.DeviceListFragment;
import com.galtelio.edu.zxapp.android.fragment.MatchingFailureFragment;
import com.galtelio.edu.zxapp.android.fragment.SearchFragment;

import java.time.Duration;

import kr.neolab.sdk.pen.PenCtrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Pairing a pen on BoundDeviceListActivity, the pen stand-in being the device. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // System properties outlive the activity and the test, so they are cleared here to keep
        // one test's password and tries out of the next.
        System.clearProperty("neolab.pen.password");
        System.clearProperty("neolab.pen.tries");
    }

    /** As AppMainActivity's match_btn starts it. */
    private BoundDeviceListActivity open() {
        BoundDeviceListActivity activity = Robolectric.buildActivity(BoundDeviceListActivity.class,
                new Intent(app, BoundDeviceListActivity.class)).setup().get();
        // The idle lets the first fragment transaction and the discovery start finish before the
        // test reads the page.
        idle();
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page(BoundDeviceListActivity activity) {
        // The page is whichever fragment fills R.id.fragment at that moment, so the same call sees
        // each page in turn.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Plays the system's side of the discovery SearchFragment started. */
    private void discover(String name, String address, boolean bonded) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The bond state matters: in the first test the bonded "Paired pen" is left out of the
        // list of new pens.
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // Unlike DeviceListTest no RSSI extra is sent, and the row shows only the name and the
        // bracketed address.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private String text(BoundDeviceListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The tries the password dialog shows. */
    private String tries() {
        // Once a row has been clicked, the latest dialog is the password dialog, and
        // remain_count_txt holds its count of tries.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.remain_count_txt)).getText().toString();
    }

    private void type(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputPassword)).setText(password);
        // The idle after the click lets the answer to the password reach the dialog and the page
        // before the caller checks them.
        dialog.findViewById(R.id.btnInputPassword).performClick();
        idle();
    }

    @Test
    public void findsANewPenAndPairsItWithItsPassword() {
        System.setProperty("neolab.pen.password", "2468");
        System.setProperty("neolab.pen.tries", "5");
        BoundDeviceListActivity activity = open();
        assertTrue(page(activity) instanceof SearchFragment);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Of these four devices only "Smartpen" ends up in the list (count 1); "Phone", "Old pen"
        // and the bonded "Paired pen" are left out.
        discover("Phone", "00:11:22:33:44:55", false);
        discover("Smartpen", "9C:7B:D2:A0:00:07", false);
        discover("Old pen", "9C:7B:D2:01:00:08", false);
        discover("Paired pen", "9C:7B:D2:A0:00:09", true);
        // Ten seconds of looper time is when the search page gives way to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(page(activity) instanceof DeviceListFragment);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_txt);
        assertEquals("Smartpen\n[9C:7B:D2:A0:00:07]", row.getText().toString());

        list.performItemClick(row, 0, 0);
        idle();
        // With neolab.pen.tries set to 5 the dialog shows five of five tries before any password
        // is typed.
        assertEquals("还可以尝试5次（共5次）", tries());
        type("2468");
        assertTrue(page(activity) instanceof ConnectionSuccessFragment);
        assertEquals("已与Smartpen智能笔配对成功!", text(activity, R.id.connection_txt));
        // The success page counts down 3, 2, 1, one second apart, and the activity is finishing
        // once the count has run out.
        for (int s = 3; s >= 1; s--) {
            assertEquals(s + "s后自动进入示例应用...", text(activity, R.id.message_txt));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(activity.isFinishing());
    }

    /** Each wrong password asks again with one try less; at the last try the saved password goes by itself. */
    @Test
    public void aWrongPasswordAsksAgainWithOneTryLess() {
        System.setProperty("neolab.pen.password", "2468");
        System.setProperty("neolab.pen.tries", "3");
        BoundDeviceListActivity activity = open();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        discover("Smartpen", "9C:7B:D2:A0:00:07", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // With tries set to 3: three of three at first, two of three after one wrong password, and
        // the second wrong one closes the dialog.
        assertEquals("还可以尝试3次（共3次）", tries());

        type("1111");
        assertEquals("还可以尝试2次（共3次）", tries());
        type("1357");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No pen is left connected and the page falls back to the list, so another row can be
        // tried.
        assertNull(PenCtrl.getInstance().getConnectedDevice());
        assertTrue(page(activity) instanceof DeviceListFragment);
    }

    /** No pen among the devices found: the failure page after 10 s; its button searches again. */
    @Test
    public void noPenFoundShowsTheFailurePageAndRetrySearches() {
        BoundDeviceListActivity activity = open();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        discover("Phone", "00:11:22:33:44:55", false);
        // At nine seconds the search page still shows; the tenth second brings the failure page,
        // since no pen was among the devices found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(page(activity) instanceof SearchFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page(activity) instanceof MatchingFailureFragment);

        BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); // the system's discovery has ended by now
        // goto_btn swaps the search page back in; the discovery assertion after it holds only
        // because the earlier discovery was cancelled above.
        activity.findViewById(R.id.goto_btn).performClick();
        idle();
        assertTrue(page(activity) instanceof SearchFragment);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
