/*
 * Runs PricesParser and NewsParser directly on a real DB, feeding them small inline XML instead of
 * going through the fetch service. Each helper parses first and saves only after the parse
 * returns, so a parse exception leaves the tables as they were, and the malformed-input tests rely
 * on this. The string builders fix everything except the parts a test varies, and the checks read
 * single values back with SQL.
 */
package ru.pribeto.coinsprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

import ru.pribeto.coinsprice.parsers.NewsParser;
import ru.pribeto.coinsprice.parsers.PricesParser;

/** The parsers' rules that the refresh rests on, straight on the database. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Opened before each test and closed after it, so every test works on a freshly opened
     * database.
     */
    DB db;

    @Before
    public void open() {
        db = new DB(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    static XmlPullParser xml(String text) throws Exception {
        // A fresh pull parser over the string, positioned at the start of the document.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(text));
        return parser;
    }

    void prices(String text) throws Exception {
        PricesParser parser = new PricesParser(db);
        // If parse throws, save is never reached and nothing is written.
        parser.parse(xml(text));
        parser.save();
    }

    void news(String text) throws Exception {
        NewsParser parser = new NewsParser(db);
        parser.parse(xml(text));
        parser.saveNews();
    }

    String query(String sql) {
        // stringForQuery returns the first column of the first row, so each query is written to
        // produce a single value.
        return DatabaseUtils.stringForQuery(db.getWritableDatabase(), sql, null);
    }

    static String category(String change, String name) {
        // One category, section 5, holding one item, coin 50, both with the same name and change
        // date, so a single document checks both tables.
        return "<coins version=\"2.1\"><categories><category section_id=\"5\" name=\"" + name + "\" change=\"" + change
                + "\"><item coin_id=\"50\" name=\"" + name + "\" change=\"" + change + "\"/></category></categories></coins>";
    }

    static String newsItem(String id, String chg, String title, String images) {
        // The publication date is fixed. The change date, title and raw image XML vary per test,
        // and the image XML is placed inside the item.
        return "<item id=\"" + id + "\"><pubDate>2026-12-01T10:00:00+0300</pubDate><chgDate>" + chg + "</chgDate><title>"
                + title + "</title>" + images + "</item>";
    }

    @Test
    public void pricesUpdateOnlyOnALaterChangeDate() throws Exception {
        prices(category("2026-12-01T10:00:00+0300", "Старое"));
        // An equal change date does not count as later, so this second document changes nothing.
        prices(category("2026-12-01T10:00:00+0300", "То же время"));
        assertEquals("Старое", query("select name from categories where section_id=5"));
        assertEquals("Старое", query("select name from items where coin_id=50"));
        prices(category("2026-12-02T10:00:00+0300", "Новое"));
        assertEquals("Новое", query("select name from categories where section_id=5"));
        assertEquals("Новое", query("select name from items where coin_id=50"));
        // Only the later document changes the stored names, and the full-text row gets the
        // lowercased name followed by a space.
        assertEquals("новое ", query("select context from items_fts"));
    }

    @Test
    public void newsImagesAreReplacedOnUpdateAndANewListRecreatesTheTable() throws Exception {
        String a = "<image url=\"http://coins.example/a.jpg\"/>";
        String b = "<image url=\"http://coins.example/b.jpg\"/>";
        news("<news version=\"2.0\">" + newsItem("1", "2026-12-01T10:00:00+0300", "Один", a + b)
                + newsItem("2", "2026-12-01T10:00:00+0300", "Два", "") + "</news>");
        // imgs holds the image count: two image elements give "2".
        assertEquals("2", query("select imgs from news where _id=1"));
        news("<news version=\"2.0\">" + newsItem("1", "2026-12-02T10:00:00+0300", "Один", b) + "</news>");
        // The update lists only b, so a's row is removed and the item's images are replaced rather
        // than added to.
        assertEquals("http://coins.example/b.jpg", query("select group_concat(url) from fotos where item_type=1 and item_id=1"));

        news("<news version=\"2.0\" new=\"true\" change=\"2026-12-03T10:00:00+0300\">"
                + newsItem("3", "2026-12-01T10:00:00+0300", "Три", "") + "</news>");
        // A list marked new="true" clears the stored news, so rows 1 and 2 are gone and only 3
        // remains.
        assertEquals("3", query("select group_concat(_id) from news"));

        // the id may follow the other attributes
        news("<news version=\"2.0\"><item type=\"dealer\" id=\"4\"><chgDate>2026-12-04T10:00:00+0300</chgDate>"
                + "<pubDate>2026-12-04T10:00:00+0300</pubDate><title>Четыре</title></item></news>");
        // The dealer type attribute is stored as 1.
        assertEquals("1", query("select type from news where _id=4"));
    }

    @Test
    public void aMalformedNewListLeavesTheStoredOneAlone() throws Exception {
        prices(category("2026-12-01T10:00:00+0300", "Старое"));
        news("<news version=\"2.0\">" + newsItem("1", "2026-12-01T10:00:00+0300", "Один", "") + "</news>");
        // Each entry holds exactly one document: the pricelist leaves a category unclosed, and the
        // news item leaves its title unclosed. Both are marked new="true", so a save would have
        // cleared the stored rows.
        String[][] broken = {
                {"<coins version=\"2.1\" new=\"true\"><categories><category section_id=\"6\" name=\"Новое\"></coins>", null},
                {null, "<news version=\"2.0\" new=\"true\"><item id=\"2\"><title>Два</item></news>"},
        };
        for (String[] doc : broken) {
            try {
                if (doc[0] != null) prices(doc[0]);
                else news(doc[1]);
                // fail() throws AssertionError, which is not caught here, so a document that
                // parses makes the test fail.
                fail();
            } catch (XmlPullParserException expected) {
                // After the exception, the category and the news row stored earlier are both still
                // there.
                assertEquals("Старое", query("select group_concat(name) from categories"));
                assertEquals("1", query("select group_concat(_id) from news"));
            }
        }
    }

    @Test
    public void aCategoryKeepsItsPricesAndDescriptionAfterItsNestedCategories() throws Exception {
        prices("<coins version=\"2.1\"><categories><category section_id=\"5\" name=\"Рубли\"><categories>"
                + "<category section_id=\"6\" name=\"Памятные\"/></categories><price price1=\"VF\"/>"
                + "<description>Все рубли</description></category></categories></coins>");
        // The nested categories block comes before the price and description, so these values must
        // still go to section 5 once the inner block closes; price1 is stored in column price1_1.
        assertEquals("VF|Все рубли", query("select price1_1 || '|' || description from categories where section_id=5"));
    }

    @Test
    public void newsWithoutADateOrTitleOrUrlIsRejected() throws Exception {
        // The cases are: an empty change date; a publication date that does not parse, with no
        // change date or title; an empty title; and an image with an empty url.
        String[] bad = {
                newsItem("1", "", "Без даты изменения", ""),
                "<item id=\"1\"><pubDate>вчера</pubDate></item>",
                newsItem("1", "2026-12-01T10:00:00+0300", "", ""),
                newsItem("1", "2026-12-01T10:00:00+0300", "Картинка", "<image url=\"\"/>"),
        };
        for (String item : bad) {
            try {
                news("<news version=\"2.0\">" + item + "</news>");
                fail(item);
            } catch (IOException expected) {
                // Each case throws IOException, and no news row is stored.
                assertEquals("0", query("select count(*) from news"));
            }
        }
    }
}
