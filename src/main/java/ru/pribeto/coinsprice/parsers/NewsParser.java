/*
 * Parses a news XML feed into News objects and later applies them to the news store. The
 * constructor loads the most recently changed stored news. `parse` resets its state, enforces the
 * nesting news > item > field or image, and buffers field text in members keyed by `mOpenedTag`,
 * committing each field on its end tag. When an item closes, it goes to the delete list or,
 * through `addNews`, to the update or insert list. `saveNews` must run after `parse`; it applies
 * the lists, optionally recreating the table first, and stores the largest change time.
 */
package ru.pribeto.coinsprice.parsers;

import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.DS.NewsDS;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.utils.DateTimeUtils;

public class NewsParser {

	public static final 	String		LOG_TAG			= "coins:NewsParser" ;

	public static final 	String		TAG_NEWS 		= "news";
	public static final 	String		TAG_ITEM 		= "item";
	public static final 	String		TAG_PUBDATE 	= "pubDate";
	public static final 	String		TAG_CHGDATE 	= "chgDate";
	public static final 	String		TAG_TITLE		= "title";
	public static final 	String		TAG_DESC		= "description";
	public static final 	String		TAG_SECTION_ID	= "section_id";
	public static final 	String		TAG_COIN_ID		= "coin_id";
	public static final 	String		TAG_IMAGE		= "image";
	
	public static final 	String		ATTR_TYPE		= "type";
	public static final 	String		ATTR_DELETED	= "deleted";
	public static final 	String		ATTR_ID 		= "id";
	public static final 	String		ATTR_URL 		= "url";
	public static final 	String		ATTR_VERSION 	= "version";
	public static final 	String		ATTR_NEW 		= "new";
	public static final 	String		ATTR_CHANGE 	= "change";

    public static final 	String		TYPE_DEALER		= "dealer";
	
	private DB 				db;
	private NewsDS 			mNewsDS;

	/**
	 * Null means either nothing is stored yet or the document asked for recreation; every item is
	 * then inserted without a lookup.
	 */
	private News			mLastChanged = null;
	private boolean 		mNewsIsOpen;
	private boolean 		mItemIsOpen;
	private boolean 		mCanceled;
	private boolean 		mIsDeleted;
	private News 			mNews;
	private int 			mNewsCnt; 				// читаем все
	private int 			mAddedNewsCnt;
	private int 			mAddedDealerNewsCnt;
	/**
	 * These lists are filled by `parse`, emptied at the start of the next `parse`, and consumed by
	 * `saveNews`.
	 */
	private ArrayList<News> mInsertNews;
	private ArrayList<News> mUpdateNews;
	private ArrayList<News> mDeletedNews;
	private String			mPubDate;
	private String			mChgDate;
	private String			mTitle;
	private long			mSectionId;
	private long			mCoinId;
	/**
	 * Both come from the `news` element's attributes and matter only when recreating.
	 */
	private long			mRecreateChgDate;
	private boolean			mRecreateNews;
	private String			mDesc;
	/**
	 * Name of the latest start tag. TEXT events are routed by it, and every end tag clears it, so
	 * whitespace after a closed field is dropped.
	 */
	private String			mOpenedTag;
	
	public NewsParser(DB db) {

		this.db = db;
		mNewsDS	= new NewsDS(db);
		mLastChanged = mNewsDS.getLastChangedNews();

		if( mLastChanged != null ){
			Log.d(LOG_TAG, "NewsParser: last changed:");
			mLastChanged.dump();
		}

		mNewsIsOpen   	= false;
		mItemIsOpen   	= false;
		mCanceled     	= false;
		mIsDeleted    	= false;
		mNewsCnt      	= 0;
		mAddedNewsCnt 	= 0;
		mAddedDealerNewsCnt= 0;
		mInsertNews		= new ArrayList<>();
		mUpdateNews		= new ArrayList<>();
		mDeletedNews	= new ArrayList<>();
		mChgDate		= "";
		mPubDate		= "";
	}

	public int getNewsCnt() { return mNewsCnt; }
	
	public 	boolean isCanceled(){ return mCanceled; } 

	/**
	 * Counts only inserted items of the given type whose section is not hidden; updates and
	 * deletions are ignored. For example, dealer inserts in sections 3 and 5 with 5 hidden give 1.
	 */
	public 	int getAddedNewsCnt(long type, SparseBooleanArray hidden_section_id) {

		int cnt = 0;
		for( News news : mInsertNews ){
			if( news.getType() == type ){
				int sect_id = (int) news.getSectionId();
				if( !hidden_section_id.get(sect_id, false) ) {
					cnt++;
				}
			}
		}
		return cnt;
	}
	
	public void parse(XmlPullParser xml) throws XmlPullParserException, IOException {
        
        // Stays 0 if the version attribute has no dot, which then fails the major check unless the
        // configured major is 0.
        int ver_major = 0;
        
		// State is reset here so one instance can parse several documents.
		mChgDate	= "";
		mPubDate	= "";
		mTitle		= "";
		mNewsIsOpen	= false;
		mItemIsOpen	= false;
		mCanceled	= false;
		mNewsCnt 	= 0;
		mAddedNewsCnt = 0;
		mInsertNews.clear();
		mUpdateNews.clear();
		mDeletedNews.clear();
		mRecreateNews = false;
		mRecreateChgDate = 0;
			
		while( xml.getEventType() != XmlPullParser.END_DOCUMENT && !mCanceled ) {
			
			switch( xml.getEventType() ) {
				case XmlPullParser.START_TAG:
					
					mOpenedTag = xml.getName();
					
					if(xml.getName().equalsIgnoreCase(TAG_NEWS)){

						if( mNewsIsOpen ) { // doble open
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						
						for ( int i = 0; i < xml.getAttributeCount(); i++) {
							
							String atr = xml.getAttributeName(i).toLowerCase();
							if( atr.equals(ATTR_VERSION) ){
								String version = xml.getAttributeValue(i);
								String ver[] = version.split("\\.");
								if( ver.length > 1 ){
									ver_major = Integer.valueOf(ver[0]);
									int ver_minor = Integer.valueOf(ver[1]);
									Log.d(LOG_TAG, "version="+ver_major+"."+ver_minor);
								}
								// Only the major number must match; any minor is accepted.
								if( Config.XML_NEWS_VERSION_MAJOR != ver_major ) {
									throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error) + " Document version " + version + " is not supported."); 
								}
								
							} else if(atr.equals(ATTR_NEW)){
								String value = xml.getAttributeValue(i).toLowerCase();
								if( value.equals("true") ){
									mRecreateNews = true;
								}
							} else if(atr.equals(ATTR_CHANGE)) {
								String date_str = xml.getAttributeValue(i);
								Date date = DateTimeUtils.parseDateTimeString(date_str);
								mRecreateChgDate = date.getTime();
							}
						}
						
						mNewsIsOpen = true;
						// The table is recreated only in saveNews, so a document that throws later
						// leaves the stored news alone. Forgetting the last change sends every item
						// down the insert path.
						if( mRecreateNews ) {
							mLastChanged = null;
						}
						
					} else if(xml.getName().equalsIgnoreCase(TAG_ITEM)){
						
						if( !mNewsIsOpen || mItemIsOpen) { // open item, but news not opened
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						
						mItemIsOpen = true;

						String atr;
						long id = -1;
						long type = DB.NEWS_COMMON_TYPE;
						boolean deleted = false;
						
						// Attribute names are matched case-insensitively, unknown ones are
						// ignored, and a missing type means a common news item.
						for ( int i = 0; i < xml.getAttributeCount(); i++) {
							
							atr = xml.getAttributeName(i).toLowerCase();
							if(atr.equals(ATTR_ID)) {
								// A non-numeric id throws NumberFormatException rather than the
								// format IOException.
								id = Integer.valueOf(xml.getAttributeValue(i));
							}
							
							if(atr.equals(ATTR_TYPE)) {
								String value = xml.getAttributeValue(i).toLowerCase();
								if( value.equals(TYPE_DEALER) ) {
									type = DB.NEWS_DEALER_TYPE;
								}
							}

							if(atr.equals(ATTR_DELETED)) {
								String value = xml.getAttributeValue(i).toLowerCase();
								if( value.equals("true") ) {
									deleted = true;
								}
							}
						}

						// Checked once all attributes are read, so the id may come in any position.
						if( id < 0 ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}

						mNews = new News(id, type);
						mIsDeleted = deleted;
						
					} else if(xml.getName().equalsIgnoreCase(TAG_IMAGE)) {
						
						// An image is valid only inside an item and needs a non-empty url; an item
						// may have several.
						if( !mItemIsOpen ) {
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						
						String atr;
						String url = "";
						
						for ( int i = 0; i < xml.getAttributeCount(); i++) {
							
							atr = xml.getAttributeName(i).toLowerCase();
							if(atr.equals(ATTR_URL)) {
								url = xml.getAttributeValue(i);
							}
						}
						if( url.isEmpty() ) {
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						
						mNews.addImgURL(url);
					}
					break;

				case XmlPullParser.TEXT:

					// Section and coin ids must be numeric text, or `Long.parseLong` throws.
					if( mOpenedTag.equalsIgnoreCase(TAG_CHGDATE) ) {
						mChgDate = xml.getText();
					} else if( mOpenedTag.equalsIgnoreCase(TAG_PUBDATE) ) {
						mPubDate = xml.getText();
					} else if( mOpenedTag.equalsIgnoreCase(TAG_DESC) ) {
						mDesc = xml.getText();
					} else if( mOpenedTag.equalsIgnoreCase(TAG_TITLE) ) {
						mTitle = xml.getText();
					} else if( mOpenedTag.equalsIgnoreCase(TAG_SECTION_ID) ) {
						mSectionId = Long.parseLong( xml.getText() );
					} else if( mOpenedTag.equalsIgnoreCase(TAG_COIN_ID) ) {
						mCoinId = Long.parseLong( xml.getText() );
					}
					
					break;
				
				case XmlPullParser.END_TAG:
					
					if( xml.getName().equalsIgnoreCase(TAG_ITEM) ){
						if( !mItemIsOpen ) { // close not opened
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						
						mItemIsOpen = false;
						
						// A deleted item is counted but skips the insert/update lookup.
						if( mIsDeleted ){
							mDeletedNews.add(mNews);
							mIsDeleted = false;
							mNewsCnt++;
						} else { 
							addNews(mNews);
						}
						
						// Clearing the buffers means an empty field in the next item sees ""
						// instead of the previous item's text; for example, an empty title then
						// fails the non-empty check.
						mNews = null;
						mOpenedTag	= "";
						mChgDate	= "";
						mPubDate	= "";
						mTitle		= "";
						mDesc 		= "";
						mSectionId 	= 0;
						mCoinId 	= 0;
						
					} else if( xml.getName().equalsIgnoreCase(TAG_NEWS) ) {
						
						if( !mNewsIsOpen ) { // close not opened
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNewsIsOpen = false;
						mOpenedTag = "";
						
					} else if( xml.getName().equalsIgnoreCase(TAG_CHGDATE) ) {

						Date date = DateTimeUtils.parseDateTimeString(mChgDate);
						// `mOpenedTag` still matching proves no other start tag came between the
						// open and close, and the text must parse as a date.
						if( !(mItemIsOpen && mOpenedTag.equalsIgnoreCase(TAG_CHGDATE) && date != null) ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNews.setChgDate(date.getTime());
						mOpenedTag = "";

					} else if( xml.getName().equalsIgnoreCase(TAG_PUBDATE) ) {
						
						Date date = DateTimeUtils.parseDateTimeString(mPubDate);
						if( !(mItemIsOpen && mOpenedTag.equalsIgnoreCase(TAG_PUBDATE) && date != null) ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNews.setPubDate(date.getTime());
						mOpenedTag = "";
						
					} else if( xml.getName().equalsIgnoreCase(TAG_TITLE) ) {
						
						// Title must be non-empty, whereas the description may be empty.
						if( !(mItemIsOpen && mOpenedTag.equalsIgnoreCase(TAG_TITLE) && !mTitle.isEmpty()) ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNews.setTitle(mTitle);
						mOpenedTag = "";
						
					} else if( xml.getName().equalsIgnoreCase(TAG_DESC) ) {
						
						if( !(mItemIsOpen && mOpenedTag.equalsIgnoreCase(TAG_DESC)) ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNews.setDesc(mDesc);
						mOpenedTag = "";
						
					} else if( xml.getName().equalsIgnoreCase(TAG_SECTION_ID) ) {
						
						if( !(mItemIsOpen && mOpenedTag.equalsIgnoreCase(TAG_SECTION_ID)) ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNews.setSectionId(mSectionId);
						mOpenedTag = "";
						
					} else if( xml.getName().equalsIgnoreCase(TAG_COIN_ID) ) {
						
						if( !(mItemIsOpen && mOpenedTag.equalsIgnoreCase(TAG_COIN_ID)) ){
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error)); 
						}
						mNews.setCoinID(mCoinId);
						mOpenedTag = "";
						
					}
					
					// This runs for every end tag, unknown ones included.
					mOpenedTag = "";
					break;
					
				default:
					break;
			}
			xml.next();
		}
	}
	
	/**
	 * With a stored last change, each item is looked up by id: existing ids become updates and
	 * unknown ids become inserts. Both paths count toward `mNewsCnt`.
	 */
	private void addNews(News news){

		if( mLastChanged != null ) {
			long lastchange = mLastChanged.getChgDate().getTime(); 	// последнее изменение новостей
			
			Log.d(LOG_TAG, "lastchange=" + lastchange);
			Log.d(LOG_TAG, "ChgDate=" + news.getChgDate().getTime());
			
			News old_news = mNewsDS.getNews(news.getId());
			if( old_news == null ){
				Log.d(LOG_TAG, "insert new News");
				// новая новость
				mInsertNews.add(news);
				mNewsCnt++;
			} else {
				Log.d(Config.LOG_TAG, "update News");
				mNews.dump();
				mUpdateNews.add(news);
				mNewsCnt++;
			}

		} else { // сюда попадаем при первой загрузке новостей
			mInsertNews.add(news);
			mNewsCnt++;
		}
		
	}

	public void saveNews(){
    
		if( isCanceled() ) return;

		// `lastchange` starts at 0, or at the document's `change` attribute when recreating, and
		// is raised to the largest item change date. For example, recreating with change=1000 and
		// items at 900 and 1500 stores 1500.
		long lastchange = 0;
		if( mRecreateNews ) {
			db.create_table_news();
			lastchange = mRecreateChgDate;
		}
		
		// Deletes run first, then updates, then inserts, all in document order within each list.
		for( News news :mDeletedNews){
			if( lastchange < news.getChgDate().getTime() ){
				lastchange = news.getChgDate().getTime();
			}
			mNewsDS.delete_news(news);
		}

		for( News news :mUpdateNews){
			if( lastchange < news.getChgDate().getTime() ){
				lastchange = news.getChgDate().getTime();
			}
			mNewsDS.update_news(news);
		}

		for( News news :mInsertNews){
			if( lastchange < news.getChgDate().getTime() ){
				lastchange = news.getChgDate().getTime();
			}
			mNewsDS.insert_news(news);
		}

		db.setLastChangedPriceList(lastchange);
		Log.d(LOG_TAG, "setLastChangedPriceList chgDate=" + lastchange);
	}
}
