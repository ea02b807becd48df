/*
 * Robolectric scenarios over the sample data. They cover walking the price list from category to
 * sub-category to item, the landscape price columns and their alignment, the item card with its
 * photos and the image viewer, news links, and search. Each test starts the app through
 * AppTestBase.start and acts through row taps, menu clicks and the search dialog. It checks the
 * screen by the visible texts that rows and text return.
 */
package ru.pribeto.coinsprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.activity.ViewImageActivity;

/** Price list levels, item card, photos and search. */
public class BrowseTest extends AppTestBase {
    ListView list(int id) {
        // Looks the list up in whichever fragment is currently in the container, so the result
        // changes after each tap that replaces the screen.
        return (ListView) screen(activity).getView().findViewById(id);
    }

    /** Taps the first row of the list whose text contains the given text. */
    void tap(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                tapRow(list, i);
                return;
            }
        }
        // The failure message lists every row text, which shows what the screen contained instead.
        throw new AssertionError(text + " not in " + rows);
    }

    String shown(int id) {
        // The result is "" when all texts under the view are hidden or empty, which is how tests
        // check that a caption is blank.
        View view = screen(activity).getView().findViewById(id);
        return text(view);
    }

    @Test
    public void categoryLevelsShowSubCategoriesItemsAndPricesInPortrait() {
        start();
        tap(list(R.id.listCategory), "Монеты России");
        // The sub-categories replace the root rows in the same list, and the caption names the
        // parent category.
        assertEquals(List.of("Рубли", "Копейки"), rows(list(R.id.listCategory)));
        assertEquals("Монеты России", shown(R.id.llCaption));
        tap(list(R.id.listCategory), "Рубли");
        // The caption now shows two visible texts: the sub-category's name and its description.
        assertEquals("Рубли | Рубли 1997-1999", shown(R.id.llCaption));
        // In portrait the separate caption row above the list stays hidden, and each item row
        // carries its own captions before its prices.
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.llCaptionPrices).getVisibility());
        // The first row is a nested category. Item rows read year, name, captions, then prices,
        // e.g. three captions and four prices for the 1997 item.
        assertEquals(List.of("Памятные рубли",
                "1997 | Рубль Петра | VF | XF | UNC | 10 | 20 | 30 | 150",
                "1998 | Рубль Екатерины | VF | XF | 15 | 25"), rows(list(R.id.listCategory)));
        // a caption comes from the first quality that has one; a column priced in quality 3 only shows too
        activity.getFragmentManager().popBackStackImmediate();
        tap(list(R.id.listCategory), "Копейки");
        assertEquals(List.of("1997 | Копейка | VF | XF | Монетница | 1 | 2 | 5 | 40 | 60 | 80"), rows(list(R.id.listCategory)));
    }

    @Test
    public void categoryInLandscapeShowsEachQualitysCaptions() {
        // Qualifiers must be set before start so the activity inflates its landscape layouts.
        RuntimeEnvironment.setQualifiers("+land");
        start();
        tap(list(R.id.listCategory), "Монеты России");
        tap(list(R.id.listCategory), "Рубли");
        View prices = screen(activity).getView().findViewById(R.id.llCaptionPrices);
        assertEquals(View.VISIBLE, prices.getVisibility());
        assertEquals("VF | XF | UNC", text(prices.findViewById(R.id.layoutPrice_1)));
        // Each quality block's weight equals its number of captions, three for the first block and
        // one for PROOF, so the blocks share the width by caption count.
        assertEquals(3f, ((LinearLayout.LayoutParams) prices.findViewById(R.id.layoutPrice_1).getLayoutParams()).weight, 0);
        assertEquals("PROOF", text(prices.findViewById(R.id.layoutPrice_2)));
        assertEquals(1f, ((LinearLayout.LayoutParams) prices.findViewById(R.id.layoutPrice_2).getLayoutParams()).weight, 0);
        // A third quality with no captions leaves its block hidden.
        assertEquals(View.GONE, prices.findViewById(R.id.layoutPrice_3).getVisibility());
        // In landscape, rows carry no captions, only year, name and prices; index 1 skips the
        // nested-category row.
        assertEquals("1997 | Рубль Петра | 10 | 20 | 30 | 150", rows(list(R.id.listCategory)).get(1));

        // laid out at a landscape size, each shown price of a row stands under its caption
        layOut();
        ListView list = list(R.id.listCategory);
        // getChildAt counts from the first visible row, so adapter position 1 is child 1 minus the
        // first visible position.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        int shownPrices = 0;
        for (int quality = 1; quality <= 3; quality++) {
            for (int num = 1; num <= 6; num++) {
                // Ids are built from number and quality, so they are resolved by name. 6 numbers
                // by 3 qualities give 18 candidates, of which 4 are shown: three quality 1 prices
                // and one quality 2 price.
                View price = row.findViewById(id("tvItemPrice" + num + "_" + quality));
                if (!price.isShown()) continue;
                // A price's centre may be up to 8 pixels from its caption's centre.
                assertEquals(centreX(prices.findViewById(id("captionPrice" + num + "_" + quality))), centreX(price), 8);
                shownPrices++;
            }
        }
        assertEquals(4, shownPrices);

        // the item card sets quality 1's and quality 2's blocks side by side
        tap(list, "Рубль Петра");
        // Laid out again because the card is a new fragment whose views have no sizes yet.
        layOut();
        View quality1 = screen(activity).getView().findViewById(R.id.layoutPrice_1);
        View quality2 = screen(activity).getView().findViewById(R.id.layoutPrice_2);
        assertEquals("VF | XF | UNC | 10 | 20 | 30", text(quality1));
        assertEquals("PROOF | 150", text(quality2));
        // Equal non-zero heights, the same top, and quality 2 starting at or right of quality 1's
        // right edge together place the blocks on one row.
        assertTrue(quality1.getHeight() > 0 && quality2.getHeight() == quality1.getHeight());
        assertEquals(quality1.getTop(), quality2.getTop());
        assertTrue(quality2.getLeft() >= quality1.getRight());
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Lays the activity's window out at a landscape size. */
    void layOut() {
        View decor = activity.getWindow().getDecorView();
        // Exact 800 by 480 measure specs give every view a definite size and position, which
        // getLocationInWindow, getTop and getLeft then read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 800, 480);
    }

    static int centreX(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Horizontal centre in window coordinates, so views under different parents can be
        // compared.
        return location[0] + view.getWidth() / 2;
    }

    /** Waits until the image loader has put an image into the view and hidden the progress view. */
    static void assertLoaded(ImageView image, View progress) throws InterruptedException {
        waitFor(() -> image.getDrawable() != null && progress.getVisibility() == View.GONE);
        // Checked again after waitFor, which returns silently on timeout; a positive intrinsic
        // width means a real image was set.
        assertTrue(image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void newsRowsOnTheStartScreenLinkToTheirItemOrCategory() {
        start();
        List<String> rows = rows(list(R.id.listCategory));
        // Only the news row at index 2 ends with the price-list link text; the row at index 1 has
        // none.
        assertTrue(rows.get(2).endsWith("Подробнее в прайс-листе"));
        assertTrue(!rows.get(1).contains("Подробнее"));
        tap(list(R.id.listCategory), "Часы работы");
        assertTrue(screen(activity) instanceof CategoryFragment);
        assertEquals(10, rows(list(R.id.listCategory)).size());
        tap(list(R.id.listCategory), "Обновлен раздел наборов");
        // A news row tied to a category opens that category's screen; popping back returns to the
        // start list for the next tap.
        assertEquals("Наборы", shown(R.id.tvCategoryName));
        activity.getFragmentManager().popBackStackImmediate();
        tap(list(R.id.listCategory), "Рубль Петра подорожал");
        // A news row tied to an item opens that item's card.
        assertTrue(screen(activity) instanceof ItemFragment);
    }

    @Test
    public void itemCardShowsPricesAndPhotosAndATappedPhotoOpensTheViewer() throws Exception {
        start();
        tap(list(R.id.listCategory), "Монеты России");
        tap(list(R.id.listCategory), "Рубли");
        tap(list(R.id.listCategory), "Рубль Петра");
        Fragment card = screen(activity);
        assertTrue(card instanceof ItemFragment);
        assertEquals("Рубль Петра", shown(R.id.tvItemName));
        assertEquals("1997", shown(R.id.tvItemYear));
        assertEquals("VF", shown(R.id.captionPrice1));
        assertEquals("UNC", shown(R.id.captionPrice3));
        // Gives "" because text skips captions with no text.
        assertEquals("", shown(R.id.captionPrice4));
        assertEquals("10 | 20 | 30", shown(R.id.layoutPrice_1));
        assertEquals("150", shown(R.id.layoutPrice_2));
        assertEquals(View.GONE, card.getView().findViewById(R.id.layoutPrice_3).getVisibility());

        ListView photos = list(R.id.lvImages);
        // Photos arrive asynchronously, so the count is polled before it is asserted.
        waitFor(() -> photos.getAdapter().getCount() == 3);
        assertEquals(3, photos.getAdapter().getCount());
        View photo = photos.getAdapter().getView(1, null, photos);
        assertLoaded((ImageView) photo.findViewById(R.id.ivItem), photo.findViewById(R.id.progressItem));
        // Tapping photo 1 starts the viewer with all three urls, opened at index 1.
        photos.performItemClick(photo, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of("http://coins.example/media/101_1.jpg", "http://coins.example/media/101_2.jpg",
                "http://coins.example/media/101_3.jpg"), viewer.getStringArrayListExtra("urls_images"));
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ViewImageActivity.class, viewer).setup().get().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        idle();
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager also keeps neighbouring pages as children; the current page is the child
            // whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        assertLoaded((ImageView) page.findViewById(R.id.imageView), page.findViewById(R.id.imageProgress));

        // an item dropped by a refresh shows a bare card once the screen is rebuilt, and a later refresh leaves it alone
        new ItemDS(activity.getDB()).delete_item(101, 11);
        activity = controller.recreate().get();
        idle();
        card = screen(activity);
        assertEquals("", shown(R.id.tvItemName));
        // The loader is kept so that its identity can be compared after the refresh status
        // broadcast below.
        Object kept = card.getLoaderManager().getLoader(4);
        status(1, null);
        assertSame(kept, card.getLoaderManager().getLoader(4)); // no photo query is restarted
    }

    @Test
    public void newsImageTapOpensTheViewerOnThatImage() throws Exception {
        start();
        tapDrawerRow(activity, 0);
        ListView news = list(R.id.lvNews);
        View row = news.getAdapter().getView(3, null, news);
        LinearLayout images = (LinearLayout) row.findViewById(R.id.llNewsImages);
        // Children alternate between image and progress bar, so child 2 is the second image and
        // child 3 its progress bar.
        assertEquals(4, images.getChildCount()); // an image and its progress bar per url
        assertLoaded((ImageView) images.getChildAt(2), images.getChildAt(3));
        images.getChildAt(2).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets both of the row's urls and opens at index 1, the tapped image.
        assertEquals(2, viewer.getStringArrayListExtra("urls_images").size());
        assertEquals(1, viewer.getIntExtra("url_index", -1));
    }

    @Test
    public void searchGroupsMatchesUnderTheirCategoriesAndIgnoresEmptyText() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_search_items);
        idle();
        // Mixed-case "рУБ" still finds 3 items, so matching ignores case.
        search("рУБ");
        assertTrue(screen(activity) instanceof SearchListFragment);
        assertEquals("Поиск", activity.getActionBar().getTitle());
        assertTrue(shown(R.id.tvCategoryDesc).contains("«рУБ» найдено: 3"));
        // Results are grouped: a header row "category: sub-category", followed by its item rows in
        // the same format as the category list.
        assertEquals(List.of("Монеты России: Рубли",
                "1997 | Рубль Петра | VF | XF | UNC | 10 | 20 | 30 | 150",
                "1998 | Рубль Екатерины | VF | XF | 15 | 25",
                "Монеты СССР: Юбилейные рубли",
                "1970 | Рубль Ленин | XF | UNC | 100 | 200"), rows(list(R.id.listItems)));

        Fragment results = screen(activity);
        tapDrawerRow(activity, 2);
        search("");
        // Searching for empty text keeps the same results fragment and title; drawer row 2 only
        // opened the dialog.
        assertSame(results, screen(activity));
        assertEquals("Поиск", activity.getActionBar().getTitle());

        tap(list(R.id.listItems), "Рубль Ленин");
        assertTrue(screen(activity) instanceof ItemFragment);
        assertEquals("Рубль Ленин", shown(R.id.tvItemName));

        // a quick second tap on Search opens no second dialog; a typed quote is searched as text
        shadowOf(activity).clickMenuItem(R.id.menu_search_items);
        // Two clicks before idling; search() then finds the single dialog by its tag.
        shadowOf(activity).clickMenuItem(R.id.menu_search_items);
        idle();
        // The leading quote is matched as plain text and repeated in the description.
        search("\"Рубль");
        assertTrue(shown(R.id.tvCategoryDesc).contains("«\"Рубль» найдено: 3"));
    }

    void search(String text) {
        // Requires a dialog with the tag "dialogSearch" to be showing; otherwise dialog is null
        // and the next line fails.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialogSearch");
        ((EditText) dialog.getView().findViewById(R.id.etSearch)).setText(text);
        dialog.getView().findViewById(R.id.btnSearch).performClick();
        // Idles so that the dismissal and the screen change the search starts are committed before
        // the assertions.
        idle();
    }
}
