/*
 * Reads a coins price-list XML stream into in-memory categories, items and photos, then merges
 * them into the database. parse walks the pull-parser events once. It uses open-element flags and
 * the current category, item and photo to attach descriptions, prices, parents and photos to the
 * innermost open element. A stack of enclosing categories supplies parent ids for nested
 * <categories> blocks. Each element read is appended to a list, with category and item deleted
 * flags kept by list position. save must run after parse: it writes categories, then items, then
 * photos, and records the latest change date seen.
 */
package ru.pribeto.coinsprice.parsers;

import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.DS.FotoDS;
import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Foto;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.utils.DateTimeUtils;

/**
 * Holds parse state between events, so one instance serves one document: the lists, counters and
 * flags are set only in the constructor and are never reset afterwards.
 */
public class PricesParser {

	/**
	 * Element names are matched case-insensitively in parse.
	 */
	public final static String TAG_COINS 			= "coins";
	public final static String TAG_DESCRIPTION 	= "description";
	public final static String TAG_FOTO 			= "foto";
	public final static String TAG_PRICE 			= "price";
	public final static String TAG_CATEGORIES		= "categories";
	public final static String TAG_CATEGORY		= "category";
	public final static String TAG_ITEM			= "item";

	/**
	 * Attribute names are lower-cased before comparison, so these lower-case values match an
	 * attribute written in any case.
	 */
	public final static String ATTR_VERSION 		= "version";
	public final static String ATTR_NEW_PRICELIST	= "new";

	public final static String ATTR_QUALITY_ID		= "quality";
	public final static String ATTR_PRICE1 		= "price1";
	public final static String ATTR_PRICE2 		= "price2";
	public final static String ATTR_PRICE3 		= "price3";
	public final static String ATTR_PRICE4 		= "price4";
	public final static String ATTR_PRICE5 		= "price5";
	public final static String ATTR_PRICE6 		= "price6";
	
	public final static String ATTR_COIN_ID		= "coin_id";
	public final static String ATTR_SECTION_ID		= "section_id";
	public final static String ATTR_NAME 			= "name";
	public final static String ATTR_DESCRIPTION 	= "description";
	public final static String ATTR_URL 			= "url";
	public final static String ATTR_DELETED	 	= "deleted";
    
	public final static String ATTR_CHANGE		 	= "change";
	public final static String ATTR_SORT		 	= "sort";
	public final static String ATTR_YEAR		 	= "year";
    
	public final static String LOG_TAG	= "coins:PricesParser";  
    
       
	private CategoryDS mCategoryDS;
	private ItemDS mItemDS;
	private FotoDS mFotoDS;

	
	private boolean mOpenedCategories;
	private boolean mOpenedCoins;
	
	/**
	 * Running counters for local ids: each add_ method pre-increments its own counter, so the
	 * first category, item and photo get id 1.
	 */
	private long mCategoryId;
	private long mItemId;
	private long mFotoId;
	/**
	 * Stack of the categories enclosing the current <categories> block; its top supplies parent_id
	 * for new categories and is restored as the current category at </categories>.
	 */
	private ArrayList<Category> mParentCategories;

	/**
	 * The element of each kind that is currently open, or null outside it; price and description
	 * handling and the add_ methods read and fill these.
	 */
	private Category mCategory;
	private Item mItem;
	private Foto mFoto;
	
	/**
	 * Open flags choose which object receives description text and prices when several elements
	 * are open at once.
	 */
	private boolean mOpenedCategory;
	private boolean mOpenedItem;
	private boolean mOpenedFoto;
	private boolean mOpenedDescription;
	private boolean mOpenedPrice;
	private DB db;
	
	/**
	 * Set by new="true" on <coins>; makes </coins> recreate the tables and seeds lastChangeDate
	 * with the list's change time.
	 */
	private boolean mRecreatePriceList;
	private long mRecreateChgDate;

	/**
	 * Everything parsed, in document order; save walks these lists and may replace entries with
	 * the objects that the data sources insert or update.
	 */
	private ArrayList<Category> mListCategories;
	private ArrayList<Item> mListItems;
	private ArrayList<Foto> mListFotos;
	/**
	 * Deleted flags keyed by the position of the matching entry in mListCategories and mListItems,
	 * not by any id; a key that was never put reads as false.
	 */
	SparseBooleanArray deletedCategories;
    SparseBooleanArray deletedItems;
    
    /**
     * Newest change time in milliseconds seen in the document; save stores it only when it is
     * positive.
     */
    long lastChangeDate;

		
	public PricesParser(DB db) {
		mOpenedCategories = false;
		mOpenedCoins = false;
		
		this.db = db;
		mCategoryDS = new CategoryDS(db);
		mItemDS = new ItemDS(db);
		mFotoDS = new FotoDS(db);
		mCategoryId = 0;
		mItemId = 0;
		mFotoId = 0;
		
		mParentCategories = new ArrayList<Category>();
		mCategory = null;
		mItem = null;
		mFoto = null;

		mOpenedCategory = false;
		mOpenedItem = false;
		mOpenedFoto = false;
		mOpenedDescription = false;
		mOpenedPrice = false;
		
	    mListCategories = new ArrayList<Category>();
	    mListItems = new ArrayList<Item>();
	    mListFotos = new ArrayList<Foto>();
	    deletedCategories= new SparseBooleanArray();
	    deletedItems= new SparseBooleanArray();
	    lastChangeDate = 0;
	}

	
	/**
	 * Handles events from wherever the parser currently stands up to END_DOCUMENT, calling next()
	 * after each one; event types without a case, such as START_DOCUMENT, are simply skipped.
	 */
	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Only the major part is compared; the minor part is read but not checked.
		int ver_major = 0;
		int ver_minor = 0;
		
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
			
			switch (parser.getEventType()){
				case XmlPullParser.START_TAG:
					if(parser.getName().equalsIgnoreCase(TAG_COINS)){
						// A second <coins> start while one is already open is rejected as a format
						// error.
						if(mOpenedCoins) 
							throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error));
						
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attr = parser.getAttributeName(i).toLowerCase();
							if(attr.equals(ATTR_VERSION)){
								String version = parser.getAttributeValue(i);
								// Example: version="2.1" splits to ["2","1"], giving major 2 and
								// minor 1. A version without a dot leaves major at 0, so it passes
								// only if the supported major is 0. A non-numeric part throws
								// NumberFormatException.
								String ver[] = version.split("\\.");
								if(ver.length > 1 ){
									ver_major = Integer.valueOf(ver[0]);
									ver_minor = Integer.valueOf(ver[1]);
								}
								if(Config.XML_COINS_VERSION_MAJOR != ver_major){
									throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error) 
														+ " Document version "+version+" is not supported.");
								}
							}
							
							else if(attr.equals(ATTR_NEW_PRICELIST)){
								String new_pricelist = parser.getAttributeValue(i);
								// Any case of "true" turns recreation on; other values leave the
								// flag as it was.
								if(new_pricelist.toLowerCase().equals("true")){
									Log.d(LOG_TAG, "NEW PRICELIST: recreate tables");
									mRecreatePriceList = true;
								}
							}
							else if(attr.equals(ATTR_CHANGE)){
								Date chgDate = DateTimeUtils.parseDateTimeString(parser.getAttributeValue(i));
								mRecreateChgDate = chgDate.getTime();
							}
						}
						mOpenedCoins = true;
						
						// Runs after the attribute loop, so the order of "new" and "change" does
						// not matter. When "change" is absent, lastChangeDate starts at 0 and only
						// category or item dates can raise it. The tables are recreated at </coins>.
						if(mRecreatePriceList){
							lastChangeDate = mRecreateChgDate;
						}
					}
					else if(parser.getName().equalsIgnoreCase(TAG_CATEGORIES)){
						// A <categories> block is accepted only inside <coins>. The category open
						// at this point, if any, becomes the parent of every category inside the
						// block.
						if(!mOpenedCoins) throw new IOException(UILApplication.getContext().getString(R.string.xml_format_error));
						if(mCategory != null)
							mParentCategories.add(mCategory);
						
						// Advances past this start tag first; otherwise the recursive call would
						// see the same <categories> event and recurse without end. The recursive
						// call reads the rest of the document, and this call returns as soon as
						// that one ends, so each <categories> start adds one stack frame that
						// lasts until END_DOCUMENT.
						parser.next();
						parse(parser);
						return;
					}
					else if(parser.getName().equalsIgnoreCase(TAG_CATEGORY)){
						// add_category reads the attributes now; description text and prices that
						// follow fill the returned object.
						mOpenedCategory = true;
						mCategory = add_category(parser);
					}
					else if(parser.getName().equalsIgnoreCase(TAG_ITEM)){
						mOpenedItem = true;
						// The item takes its section id from mCategory, so it must appear inside
						// the category it belongs to.
						mItem = add_item(parser);
					}
					else if(parser.getName().equalsIgnoreCase(TAG_FOTO)){
						mOpenedFoto = true;
						// The photo is linked to the coin id of the item open at this point.
						mFoto = add_foto(parser);
					}
					else if(parser.getName().equalsIgnoreCase(TAG_DESCRIPTION)){
						mOpenedDescription = true;
					}
					else if(parser.getName().equalsIgnoreCase(TAG_PRICE)){
						mOpenedPrice = true;
						set_prices(parser);
					}
					break;
				
				case XmlPullParser.TEXT:
					// Text counts only inside <description>. It goes to the innermost open owner:
					// the photo first, then the item, then the category.
					if(mOpenedDescription){
						String desc = parser.getText();
						if(mOpenedFoto) mFoto.setDescription(desc);
						else if(mOpenedItem) mItem.setDescription(desc);
						else if(mOpenedCategory) mCategory.setDescription(desc);
					}
					break;
					
				case XmlPullParser.END_TAG:
					if(parser.getName().equalsIgnoreCase(TAG_CATEGORIES)){
						if(mParentCategories.size() > 0){
							// Restores the category that owned this <categories> block, still open, so
							// items, prices and a description after the nested block are its own;
							// </category> then clears it as usual.
							mCategory = mParentCategories.remove(mParentCategories.size()-1);
							mOpenedCategory = true;
						}
					}
					if(parser.getName().equalsIgnoreCase(TAG_COINS)){
						mOpenedCoins = false;
						// Only a list read to its end replaces the stored one; a document that
						// breaks off or throws before </coins> leaves the tables alone.
						if(mRecreatePriceList) db.create_tables();
					}
					// Clearing the current category here is what lets a following </categories>
					// put the enclosing category back.
					if(parser.getName().equalsIgnoreCase(TAG_CATEGORY)){
						mCategory = null;
						mOpenedCategory = false;
					}
					if(parser.getName().equalsIgnoreCase(TAG_ITEM)){
						mItem = null;
						mOpenedItem = false;
					}
					if(parser.getName().equalsIgnoreCase(TAG_FOTO)){
						mFoto = null;
						mOpenedFoto = false;
					}
					if(parser.getName().equalsIgnoreCase(TAG_DESCRIPTION)){
						mOpenedDescription = false;
					}
					if(parser.getName().equalsIgnoreCase(TAG_PRICE)){
						mOpenedPrice = false;
					}	
					break;
			}
			parser.next();
		}
	}

	/**
	 * Builds a category from the start tag's attributes and records it together with its deleted
	 * flag; nothing touches the database here.
	 */
	private Category add_category(XmlPullParser parser){
		Category parentCategory = null;
		// Example: <category section_id="10"><categories><category section_id="11"> gives category
		// 11 a parent_id of 10, because 10 was pushed when its <categories> opened. A category
		// outside any block gets parent_id 0.
		if(mParentCategories.size() > 0) parentCategory = mParentCategories.get(mParentCategories.size()-1);
		
		long id = ++mCategoryId;
		long section_id = 0;
		String name = "";
		String description = "";
		long parent_id = 0;
		long change_date = 0;
		long sort = 0;
		boolean deleted = false;
		
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i).toLowerCase();
			if(attr.equals(ATTR_SECTION_ID)){
				section_id = Long.parseLong(parser.getAttributeValue(i));
			}
            else if(attr.equals(ATTR_NAME)){
            	// Html.fromHtml turns entities and markup in the name into plain text, while the
            	// description is kept exactly as written.
            	name = Html.fromHtml(parser.getAttributeValue(i)).toString();
            }
            else if(attr.equals(ATTR_DESCRIPTION)){
            	description = parser.getAttributeValue(i);
            }
            else if(attr.equals(ATTR_CHANGE)){
            	Date chgDate = DateTimeUtils.parseDateTimeString(parser.getAttributeValue(i));
            	change_date = chgDate.getTime();
            	// Keeps a running maximum, so the date stored later is the newest change anywhere
            	// in the list.
            	if(change_date > lastChangeDate) lastChangeDate = change_date;
            }
            else if(attr.equals(ATTR_SORT)){
            	sort = Long.parseLong(parser.getAttributeValue(i));
            }
            else if(attr.equals(ATTR_DELETED)){
            	String delString = parser.getAttributeValue(i);
            	if(delString.toLowerCase().equals("true")){
            		deleted = true;
            	}
            }
        }
		
		// parent_id is the parent's section id from the document, not its local id.
		if(parentCategory != null) parent_id = parentCategory.getSectionId();
		
		Category cat = new Category(id, section_id, name, description, parent_id, change_date, sort);

		mListCategories.add(cat);
		// Index size()-1 is the position just added, which is how save looks the flag up.
		deletedCategories.put(mListCategories.size() - 1, deleted);
        
		Log.d(Config.LOG_TAG, "ADD category: parent_id="+parent_id+", section_id="+section_id+", name="+name);
		return cat;
	}

	/**
	 * Same scheme as add_category, with coin_id and year instead of a parent; save matches the
	 * item by coin_id together with section_id.
	 */
	private Item add_item(XmlPullParser parser){
		long id = ++mItemId;
		long section_id = 0;
		long coin_id = 0;
		String year = "";
		String name = "";
		String description = "";
		long change_date = 0;
		long sort = 0;
		
		// Starts as the current time, which is used only for the log line; change_date stays 0
		// when the change attribute is absent.
		Date chgDate = new Date();
	    
		boolean deleted = false;
		
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i).toLowerCase();
			if(attr.equals(ATTR_COIN_ID)){
				coin_id = Long.parseLong(parser.getAttributeValue(i));
			}
            else if(attr.equals(ATTR_NAME)){
            	name = Html.fromHtml(parser.getAttributeValue(i)).toString();
            }
            else if(attr.equals(ATTR_DESCRIPTION)){
            	description = parser.getAttributeValue(i);
            }
            else if(attr.equals(ATTR_YEAR)){
            	year = parser.getAttributeValue(i);
            }
            else if(attr.equals(ATTR_CHANGE)){
            	chgDate = DateTimeUtils.parseDateTimeString(parser.getAttributeValue(i));
            	change_date = chgDate.getTime();
            	if(change_date > lastChangeDate) lastChangeDate = change_date;
            }
            else if(attr.equals(ATTR_SORT)){
            	sort = Long.parseLong(parser.getAttributeValue(i));
            }
            else if(attr.equals(ATTR_DELETED)){
            	String delString = parser.getAttributeValue(i);
            	if(delString.toLowerCase().equals("true")){
            		deleted = true;
            	}
            }
        }		
		// An item outside any open category gets section_id 0.
		if(mCategory != null) section_id = mCategory.getSectionId();

		Item item = new Item(id, section_id, coin_id, year, name, description, change_date, sort);
	    mListItems.add(item);
	    deletedItems.put(mListItems.size() - 1, deleted);

		Log.d(Config.LOG_TAG, "ADD item: coin_id="+coin_id+", section_id="+section_id+", name="+name
					+", change="+change_date+", chgDate="+DateTimeUtils.DateTimeToString(chgDate));
		return item;
	}

	/**
	 * Photos carry no change date or deleted flag, and save inserts every one of them.
	 */
	private Foto add_foto(XmlPullParser parser){
		long id = ++mFotoId;
		long item_id = 0;
		long itemType = DB.FOTO_ITEM_TYPE;
		String url = "";
		String description = "";
	
		for(int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i).toLowerCase();
			if(attr.equals(ATTR_URL)){
				url = parser.getAttributeValue(i);
			}
			else if(attr.equals(ATTR_DESCRIPTION)){
				description = parser.getAttributeValue(i);
			}
		}
		// item_id is the coin id of the open item, not its local id; a photo outside any item gets
		// 0.
		if(mItem != null) item_id = mItem.getCoinId();
		
		Foto foto = new Foto(id, item_id, itemType, url, description);
	    mListFotos.add(foto);
		
	    Log.d(Config.LOG_TAG, "ADD foto: id="+id+", item_id="+item_id+"type="+itemType+", url="+url);
		return foto;
	}


	/**
	 * Reads one <price> tag. The quality defaults to 1 and each of the six prices defaults to an
	 * empty string. All six slots are written, so a missing priceN is set to an empty string for
	 * that quality. When an item and a category are both open, the item receives the prices.
	 */
	private void set_prices(XmlPullParser parser){
		int quality_id = 1;
		String price1 = "";
		String price2 = "";
		String price3 = "";
		String price4 = "";
		String price5 = "";
		String price6 = "";

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i).toLowerCase();
			// A non-numeric quality throws NumberFormatException, which parse does not catch.
			if(attr.equals(ATTR_QUALITY_ID)) quality_id = Integer.parseInt(parser.getAttributeValue(i));
            else if(attr.equals(ATTR_PRICE1)) price1 = parser.getAttributeValue(i);
            else if(attr.equals(ATTR_PRICE2)) price2 = parser.getAttributeValue(i);
            else if(attr.equals(ATTR_PRICE3)) price3 = parser.getAttributeValue(i);
            else if(attr.equals(ATTR_PRICE4)) price4 = parser.getAttributeValue(i);
            else if(attr.equals(ATTR_PRICE5)) price5 = parser.getAttributeValue(i);
            else if(attr.equals(ATTR_PRICE6)) price6 = parser.getAttributeValue(i);
        }

		if(mOpenedItem && mItem != null){
			mItem.setPrice(quality_id, 1, price1);
			mItem.setPrice(quality_id, 2, price2);
			mItem.setPrice(quality_id, 3, price3);
			mItem.setPrice(quality_id, 4, price4);
			mItem.setPrice(quality_id, 5, price5);
			mItem.setPrice(quality_id, 6, price6);
		}
		else if(mOpenedCategory && mCategory != null){
			mCategory.setPrice(quality_id, 1, price1);
			mCategory.setPrice(quality_id, 2, price2);
			mCategory.setPrice(quality_id, 3, price3);
			mCategory.setPrice(quality_id, 4, price4);
			mCategory.setPrice(quality_id, 5, price5);
			mCategory.setPrice(quality_id, 6, price6);
		}
		
	}
	
	
    
	/**
	 * Merges the parsed lists into the database, in the order categories, items, photos. Returns
	 * the number of deletes, inserts and updates made for categories and items, plus one for each
	 * photo inserted.
	 */
	public int save(){
		Category oldCat;
		Category newCat;
		Item oldItem;
		Item newItem;

		int cnt = 0;
		int i;
		
		//saving to the DB
		//------- categories
	    for (i = 0; i < mListCategories.size(); i++) {
	    	newCat = mListCategories.get(i);
	    	Log.d(Config.LOG_TAG, "CATEGORY "+i+": section_id="+newCat.getSectionId()+", name="+newCat.getName());
	    	// A category marked as deleted is passed to the delete call without first checking
	    	// whether it is stored.
	    	if(deletedCategories.get(i)){
	    		mCategoryDS.delete_category(newCat);
	    		cnt++;
	    		Log.d(Config.LOG_TAG, "CATEGORY delete");
	    	}
	    	else {
	    		// Categories are matched by section id; an unknown one is inserted, and the object
	    		// that comes back replaces the list entry.
	    		oldCat = mCategoryDS.getCategory(newCat.getSectionId());
	    		if(oldCat != null) Log.d(Config.LOG_TAG, "CATEGORY oldCat: section_id="+oldCat.getSectionId()+", name="+oldCat.getName());
	    		if(oldCat == null) {
	    			Log.d(Config.LOG_TAG, "CATEGORY oldCat: null");
	    			newCat = mCategoryDS.insert_category(newCat);
	    			mListCategories.set(i, newCat);
	    			cnt++;
	    			Log.d(Config.LOG_TAG, "CATEGORY INSERT");	    			
	    		}
	    		else {
	    			// Updates only when the parsed date is strictly newer; equal change dates
	    			// leave the stored row and the count unchanged. parent_id is not copied, so an
	    			// existing category keeps its stored parent.
	    			if(newCat.getChangeDate().after(oldCat.getChangeDate())){
		    			oldCat.setName(newCat.getName());
		    			oldCat.setDescription(newCat.getDescription());
		    			oldCat.setPrices(newCat.getPrices());
		    			oldCat.setChangeDate(newCat.getChangeDate());
		    			oldCat.setSort(newCat.getSort());
	    			
		    			mCategoryDS.update_category(oldCat);
		    			mListCategories.set(i, oldCat);
		    			cnt++;
	    			
		    			Log.d(Config.LOG_TAG, "CATEGORY UPDATE "+i+" section_id="+oldCat.getSectionId()+", parent_id="+oldCat.getParentId()+", name="+oldCat.getName());
	    			}
	    		}
	    	}
	    }
		
	    //------- items
	    for (i = 0; i < mListItems.size(); i++) {
	    	newItem = mListItems.get(i);
	    	if(deletedItems.get(i)) {
	    		mItemDS.delete_item(newItem.getCoinId(), newItem.getSectionId());
	    		Log.d(Config.LOG_TAG, "DELETE ITEM "+i+" item: coin_id="+newItem.getCoinId()+", section_id="+newItem.getSectionId()+", name="+newItem.getName());
	    		cnt++;
	    	}
	    	else {
	    		// Items are matched by coin id within their section, so the same coin under two
	    		// sections gives two separate entries.
	    		oldItem = mItemDS.getItemByCoin(newItem.getCoinId(), newItem.getSectionId());
		    	if(oldItem == null){
		    		newItem = mItemDS.insert_item(newItem);
		    		mListItems.set(i, newItem);
		    		cnt++;
		    		Log.d(Config.LOG_TAG, "CREATE NEW ITEM "+i+" item: coin_id="+newItem.getCoinId()+", section_id="+newItem.getSectionId()+", name="+newItem.getName());
		    	}
		    	else {
		    		// Same strictly-newer rule as for categories; coin id and section id are kept
		    		// from the stored item.
		    		if(newItem.getChangeDate().after(oldItem.getChangeDate())){
		    			oldItem.setYear(newItem.getYear());
		    			oldItem.setName(newItem.getName());
		    			oldItem.setDescription(newItem.getDescription());
		    			oldItem.setPrices(newItem.getPrices());
		    			oldItem.setChangeDate(newItem.getChangeDate());
		    			oldItem.setSort(newItem.getSort());
		    			mItemDS.update_item(oldItem);
		    			mListItems.set(i, oldItem);
		    			cnt++;
		    			Log.d(Config.LOG_TAG, "UPDATE ITEM "+i+" item: coin_id="+newItem.getCoinId()+", section_id="+newItem.getSectionId()+", name="+newItem.getName());
		    		}
		    	}
	    	}
	    }	    
	    
	    //------- photos
	    Foto newFoto;
	    // Records which item ids have had their stored photos removed during this save; each id is
	    // narrowed to int to serve as the key.
	    SparseBooleanArray isDeleted = new SparseBooleanArray();
	    for (i = 0; i < mListFotos.size(); i++) {
	    	newFoto = mListFotos.get(i);
	    	//delete exists fotos
	    	if(!isDeleted.get((int) newFoto.getItemId())){
	    		mFotoDS.delete_foto(newFoto.getItemId(), DB.FOTO_ITEM_TYPE);
	    		isDeleted.put((int) newFoto.getItemId(), true);
	    		Log.d(Config.LOG_TAG, "DELETE EXISTS FOTO "+i+" foto: id="+newFoto.getId()+", item_id="+newFoto.getItemId()+", type="
	    				+newFoto.getItemType()+", url="+newFoto.getUrl());
	    	}
	    	mFotoDS.insert_foto(newFoto);
	    	cnt++;
	    	Log.d(Config.LOG_TAG, "CREATE NEW FOTO "+i+" foto: id="+newFoto.getId()+", item_id="+newFoto.getItemId()+", type="
	    				+newFoto.getItemType()+", url="+newFoto.getUrl());
	    }		
	    
	    // Zero means no change date was found, so the stored date is left alone.
	    if(lastChangeDate > 0){
	    	db.setLastChangedPriceList(lastChangeDate);
	    	Log.d(LOG_TAG, "setLastChangedPriceList chgDate="+lastChangeDate);
	    }
	    
	    return cnt;
	}
	
    
	
}
