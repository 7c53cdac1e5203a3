/*
 * Turns one product record in JSON into fields read by getters, and builds a display price of
 * currency symbol plus amount from the micros value. The two-argument constructor does all the
 * parsing; the one-argument form passes item type inapp, and the empty constructor leaves every
 * field null or zero. The raw JSON text is kept so toString can echo it.
 */
package com.soldevel.passport.sdk.billing;

import java.text.DecimalFormat;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    float  mAmount;
    String mCur;
    String mDisplayPrice;

    public SkuDetails() { }

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // Micros are millionths of a unit, so 1990000 gives 1.99; a missing key makes optLong
        // return 0, so the amount is 0.
        mAmount = (float)(o.optLong("price_amount_micros")/1000000.0);
        // Rounds to two decimals: 1.23456 times 100 is 123.456, which rounds to 123 and divides
        // back to 1.23.
        mAmount = Math.round(mAmount*100)/(float)100;

        mCur             = o.optString("price_currency_code");
        // Runs after mCur is set because the symbol lookup needs the code; a code that Currency
        // does not know makes getInstance throw out of the constructor.
        mDisplayPrice = displayPrice(mAmount,mCur);
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public float getAmount() { return mAmount; }
    public String getCur() { return mCur; }
    public String getDisplayPrice() { return mDisplayPrice; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }

    /**
     * KRW amounts are raised by a tenth and cut to a whole number, e.g. 1000 becomes 1100 and
     * shows no decimals. Other amounts keep two decimals only when a nonzero fraction remains,
     * e.g. 1.5 shows as 1.50 and 2.0 shows as 2.
     */
    private String displayPrice(Number v,String cur){
        if(cur.equals("KRW")){
            v = (int)(v.doubleValue()*1.1);
        }

        DecimalFormat df = new DecimalFormat("0.00");
        Currency     ci = Currency.getInstance(cur);
        String       s1 = v.toString();
        // strip trailing zeros and a dangling decimal point, then keep two decimals if any remain
        if( s1.indexOf(".")>0){
            s1 = s1.replaceAll("0+?$", "");
            s1 = s1.replaceAll("[.]$", "");
            if(s1.indexOf(".")>0){
                // The pattern 0.00 is applied with the default locale's symbols, which
                // CometUtility.setLanguage changes.
                s1 = df.format( Double.valueOf(s1) );
            }
        }
        return ci.getSymbol() + s1;
    }
}
