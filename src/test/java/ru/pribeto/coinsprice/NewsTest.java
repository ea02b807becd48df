/*
 * Drives the news screens through the running activity and the database: the common news list, the
 * dealer switch and the presets it writes to preferences, the dealer section filter dialog, and
 * how saved exclusions reach the dealer list and its notification. Dealer mode is chosen by a
 * preference read at start, so tests that need it put the flag before calling start(). Extra rows
 * go straight into the database through NewsDS, and the assertions then check when the screen
 * shows them. The filter dialog keeps its toggles to itself until Close writes the exclusion set.
 */
package ru.pribeto.coinsprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ru.pribeto.coinsprice.DS.NewsDS;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.utils.PrefUtils;

/** News, dealer news and the dealer section filter. */
public class NewsTest extends AppTestBase {
    /**
     * Looked up on every call because navigation puts a new fragment on screen, as the
     * ItemFragment and category checks show, so a view kept from earlier would belong to the old
     * screen.
     */
    View screenView() {
        return screen(activity).getView();
    }

    /**
     * Both timestamps are the current time, so the row is newer than every seeded row and lands at
     * the top of a newest-first list. Type 0 rows show in the common list and type 1 rows in the
     * dealer list, as the tests use them.
     */
    void addNews(long id, long type, long section) {
        new NewsDS(activity.getDB()).insert_news(new News(id, System.currentTimeMillis(), System.currentTimeMillis(),
                "Свежая новость " + id, "", section, 0, 0, type));
    }

    @Test
    public void newsListsCommonNewsNewestFirstAndOpensTheirItem() {
        start();
        tapDrawerRow(activity, 0);
        assertEquals("Новости", activity.getActionBar().getTitle());
        ListView list = (ListView) screenView().findViewById(R.id.lvNews);
        List<String> rows = rows(list);
        // The seed data hold four common news rows. Each row's text is its date and time, title,
        // body and "Подробнее", joined by " | ".
        assertEquals(4, rows.size());
        // Newest first: row 0 has the latest date and row 3 the earliest.
        assertTrue(rows.get(0).startsWith("04.12.2026"));
        assertTrue(rows.get(3).startsWith("01.12.2026 07:00 | Новые цены на рубли | Обновлены цены раздела «Рубли» | Подробнее"));

        Fragment news = screen(activity);
        tapRow(list, 0); // names nothing
        // assertSame shows the very same fragment stays on screen, not merely another news
        // fragment.
        assertSame(news, screen(activity));

        addNews(9, 0, 0);
        // The inserted row appears only after status(1, null), and it then heads the list because
        // its timestamps are the newest.
        status(1, null);
        assertTrue(rows(list).get(0).contains("Свежая новость 9"));

        tapRow(list, 3); // Рубль Петра подорожал: section 11, coin 101
        assertTrue(screen(activity) instanceof ItemFragment);
    }

    @Test
    public void dealerSwitchTurnsDealerModeOnAndOff() {
        start();
        tapDrawerRow(activity, 3);
        assertEquals("Для дилеров", activity.getActionBar().getTitle());
        Switch dealer = (Switch) screenView().findViewById(R.id.switch_dealer);
        // With the switch off, the dealer screen shows only its message and hides the list.
        assertFalse(dealer.isChecked());
        assertEquals(View.VISIBLE, screenView().findViewById(R.id.tvDealerMsg).getVisibility());
        assertEquals(View.GONE, screenView().findViewById(R.id.lvNews).getVisibility());

        dealer.performClick();
        idle();
        // The flag is stored as soon as the switch is clicked, before the dialog is answered.
        assertTrue(PrefUtils.getBoolean("dealernewsenabled", false));
        // Only the dialog's positive button applies the dealer presets checked below: a 900000 ms
        // refresh interval, vibration, light and a non-empty ringtone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("900000", PrefUtils.getString("refresh.interval", ""));
        assertTrue(PrefUtils.getBoolean("notifications.vibrate", false));
        assertTrue(PrefUtils.getBoolean("notifications.light", false));
        assertFalse(PrefUtils.getString("notifications.ringtone", "").isEmpty());
        ListView list = (ListView) screenView().findViewById(R.id.lvNews);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> rows = rows(list);
        // Only the two dealer rows from the seed data are shown; common news stays out of this
        // list.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("Скидки на юбилейные рубли"));
        assertTrue(rows.get(1).contains("Поступление копеек"));

        // Switching off puts the interval back to 1800000 and turns vibration off, while
        // notifications stay enabled.
        dealer.performClick();
        idle();
        assertFalse(PrefUtils.getBoolean("dealernewsenabled", true));
        assertEquals("1800000", PrefUtils.getString("refresh.interval", ""));
        assertTrue(PrefUtils.getBoolean("notifications.enabled", false));
        assertFalse(PrefUtils.getBoolean("notifications.vibrate", true));
        // The default passed here is null, so getting "" proves the ringtone key is stored as an
        // empty string rather than removed.
        assertEquals("", PrefUtils.getString("notifications.ringtone", null));
        assertEquals(View.VISIBLE, screenView().findViewById(R.id.tvDealerMsg).getVisibility());

        dealer.performClick();
        idle();
        tapRow(list, 1); // Поступление копеек: section 12
        // A dealer row with a section opens that section's category screen, whose header shows the
        // section's name.
        assertEquals("Копейки", text(screenView().findViewById(R.id.tvCategoryName)));
    }

    @Test
    public void dealerModeOpensOnDealerNewsAndHidesTheNewsBlock() {
        // Put before start() because the opening screen is chosen from this flag.
        PrefUtils.putBoolean("dealernewsenabled", true);
        start();
        assertTrue(screen(activity) instanceof DealerNewsFragment);
        tapDrawerRow(activity, 1);
        List<String> rows = rows((ListView) screenView().findViewById(R.id.listCategory));
        // In dealer mode the category list ends with "Контакты", a fourth entry that the filter
        // dialog's top level does not show.
        assertEquals(List.of("Монеты России", "Монеты СССР", "Наборы", "Контакты"), rows);
    }

    int icon(ListView list, int position) {
        // getView is passed no convertView, so each call builds a fresh row that shows the
        // adapter's current state, and the drawable's resource id tells which check icon it
        // carries.
        ImageView ivCat = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.ivCat);
        return shadowOf(ivCat.getDrawable()).getCreatedFromResId();
    }

    void toggle(ListView list, int position) {
        // The click lands on a row that is thrown away at once, so any change seen afterwards in
        // fresh rows must be held outside the row view.
        list.getAdapter().getView(position, null, list).findViewById(R.id.ivCat).performClick();
    }

    @Test
    public void dealerSectionFilterBrowsesTogglesAndSavesOnClose() {
        PrefUtils.putBoolean("dealernewsenabled", true);
        start();
        screenView().findViewById(R.id.btnDealerSettings).performClick();
        screenView().findViewById(R.id.btnDealerSettings).performClick(); // a quick second tap adds nothing
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialogDealerCategory");
        ListView list = (ListView) dialog.getView().findViewById(R.id.listCategory);
        View back = dialog.getView().findViewById(R.id.btnBack);
        // The top level lists the three sections and has no Back button.
        assertEquals(List.of("Монеты России", "Монеты СССР", "Наборы"), rows(list));
        assertEquals(View.GONE, back.getVisibility());

        // Back climbs one level per press from the third level
        tapRow(list, 0);
        // The first tap opens "Монеты России" (children "Рубли" and "Копейки") and the second
        // opens "Рубли".
        tapRow(list, 0);
        assertEquals(List.of("Памятные рубли"), rows(list));
        back.performClick();
        assertEquals(List.of("Рубли", "Копейки"), rows(list));
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(List.of("Монеты России", "Монеты СССР", "Наборы"), rows(list));
        assertEquals(View.GONE, back.getVisibility());

        // excluding a section excludes its children; re-including a child re-includes the parent
        toggle(list, 0);
        // Worked case: excluding "Монеты России" marks it off at the top level.
        assertEquals(R.drawable.btn_check_off, icon(list, 0));
        tapRow(list, 0);
        assertEquals(R.drawable.btn_check_off, icon(list, 0));
        // Inside it, both children now show as excluded because they follow the parent.
        assertEquals(R.drawable.btn_check_off, icon(list, 1));
        toggle(list, 0);
        // Re-including "Рубли" turns it on again; "Копейки" (section 12) stays excluded.
        assertEquals(R.drawable.btn_check_on, icon(list, 0));
        back.performClick();
        // Back at the top level the parent shows the disabled-on icon: it is included again, but
        // one of its children is still excluded.
        assertEquals(R.drawable.btn_check_on_disable, icon(list, 0));

        // A dealer row in section 21, which is not excluded, is added before Close so that the
        // reload after Close can be checked.
        addNews(10, 1, 21);
        // Toggles made in the dialog are not saved while it is open.
        assertEquals(0, PrefUtils.getExcludeSections().size());
        dialog.getView().findViewById(R.id.btnClose).performClick();
        idle();
        // Close saves only the leaf that is still excluded, 12. The parent, re-included through
        // its child, is not stored.
        assertEquals(List.of(12), List.of(PrefUtils.getExcludeSections().keyAt(0)));
        assertEquals(1, PrefUtils.getExcludeSections().size());
        // Closing reloads the dealer list, so the row inserted while the dialog was open now heads
        // it.
        assertTrue(rows((ListView) screenView().findViewById(R.id.lvNews)).get(0).contains("Свежая новость 10"));

        // opened again it shows the saved exclusions; leaving without Close saves nothing
        screenView().findViewById(R.id.btnDealerSettings).performClick();
        idle();
        // Read again from the dialog's current view, since reopening builds the list anew.
        list = (ListView) dialog.getView().findViewById(R.id.listCategory);
        // Reopened, the dialog shows the saved exclusion: the parent is again partly included.
        assertEquals(R.drawable.btn_check_on_disable, icon(list, 0));
        toggle(list, 1);
        // Cancelling skips Close, so toggling "Монеты СССР" is dropped and the saved set keeps its
        // single entry.
        dialog.getDialog().cancel();
        idle();
        assertEquals(1, PrefUtils.getExcludeSections().size());
    }

    @Test
    public void excludedSectionsAreNotCountedForTheDealerNotification() {
        PrefUtils.putBoolean("dealernewsenabled", true);
        android.util.SparseBooleanArray excluded = new android.util.SparseBooleanArray();
        // Section 12 holds one of the two dealer news rows in the seed data.
        excluded.put(12, true);
        PrefUtils.putExcludeSections(excluded);
        // Runs the fetcher as an automatic refresh with the exclusion already saved.
        runFetcher(refreshIntent(true));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the row outside section 12 is counted, so exactly one notification is posted and
        // its text is that row's title.
        assertEquals(1, posted.size());
        assertEquals("Скидки на юбилейные рубли", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Tapping it asks for the dealer news screen rather than the common one.
        assertTrue(tap.getBooleanExtra(FetcherService.EXTRA_SHOW_DNEWS, false));
    }
}
