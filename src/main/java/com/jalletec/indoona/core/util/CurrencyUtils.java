/*
 * Translates numeric currency codes, given as an int or as a decimal string, into three-letter
 * codes, falling back to "EUR". Also holds small helpers that are unrelated to currency: running a
 * Runnable on the Android main thread, building a one-element mutable list, and a Timer subclass
 * that carries a tag. The lookup table is a static map filled once when the class loads and only
 * read afterwards. The two lookups chain: the string form parses its input and then delegates to
 * the int form, so both share the same table and default.
 */
package com.jalletec.indoona.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class CurrencyUtils {
    /**
     * Read-only after the static block, so concurrent reads from lookups need no locking. The
     * constructor's 180 is only an initial capacity hint; the map still grows as needed.
     */
    private static final HashMap<Integer,String> CURRENCY_CODES = new HashMap<Integer,String>(180);
    static {
        // Keys are numeric codes and values are three-letter codes, each pair written out
        // explicitly. Adding an entry here is the only way to make a new code resolve to something
        // other than "EUR".
        CURRENCY_CODES.put(8,"ALL");
        CURRENCY_CODES.put(12,"DZD");
        CURRENCY_CODES.put(32,"ARS");
        CURRENCY_CODES.put(36,"AUD");
        CURRENCY_CODES.put(44,"BSD");
        CURRENCY_CODES.put(48,"BHD");
        CURRENCY_CODES.put(50,"BDT");
        CURRENCY_CODES.put(51,"AMD");
        CURRENCY_CODES.put(52,"BBD");
        CURRENCY_CODES.put(60,"BMD");
        CURRENCY_CODES.put(64,"BTN");
        CURRENCY_CODES.put(68,"BOB");
        CURRENCY_CODES.put(72,"BWP");
        CURRENCY_CODES.put(84,"BZD");
        CURRENCY_CODES.put(90,"SBD");
        CURRENCY_CODES.put(96,"BND");
        CURRENCY_CODES.put(104,"MMK");
        CURRENCY_CODES.put(108,"BIF");
        CURRENCY_CODES.put(116,"KHR");
        CURRENCY_CODES.put(124,"CAD");
        CURRENCY_CODES.put(132,"CVE");
        CURRENCY_CODES.put(136,"KYD");
        CURRENCY_CODES.put(144,"LKR");
        CURRENCY_CODES.put(152,"CLP");
        CURRENCY_CODES.put(156,"CNY");
        CURRENCY_CODES.put(170,"COP");
        CURRENCY_CODES.put(174,"KMF");
        CURRENCY_CODES.put(188,"CRC");
        CURRENCY_CODES.put(191,"HRK");
        CURRENCY_CODES.put(192,"CUP");
        CURRENCY_CODES.put(203,"CZK");
        CURRENCY_CODES.put(208,"DKK");
        CURRENCY_CODES.put(214,"DOP");
        CURRENCY_CODES.put(222,"SVC");
        CURRENCY_CODES.put(230,"ETB");
        CURRENCY_CODES.put(232,"ERN");
        CURRENCY_CODES.put(238,"FKP");
        CURRENCY_CODES.put(242,"FJD");
        CURRENCY_CODES.put(262,"DJF");
        CURRENCY_CODES.put(270,"GMD");
        CURRENCY_CODES.put(292,"GIP");
        CURRENCY_CODES.put(320,"GTQ");
        CURRENCY_CODES.put(324,"GNF");
        CURRENCY_CODES.put(328,"GYD");
        CURRENCY_CODES.put(332,"HTG");
        CURRENCY_CODES.put(340,"HNL");
        CURRENCY_CODES.put(344,"HKD");
        CURRENCY_CODES.put(348,"HUF");
        CURRENCY_CODES.put(352,"ISK");
        CURRENCY_CODES.put(356,"INR");
        CURRENCY_CODES.put(360,"IDR");
        CURRENCY_CODES.put(364,"IRR");
        CURRENCY_CODES.put(368,"IQD");
        CURRENCY_CODES.put(376,"ILS");
        CURRENCY_CODES.put(388,"JMD");
        CURRENCY_CODES.put(392,"JPY");
        CURRENCY_CODES.put(398,"KZT");
        CURRENCY_CODES.put(400,"JOD");
        CURRENCY_CODES.put(404,"KES");
        CURRENCY_CODES.put(408,"KPW");
        CURRENCY_CODES.put(410,"KRW");
        CURRENCY_CODES.put(414,"KWD");
        CURRENCY_CODES.put(417,"KGS");
        CURRENCY_CODES.put(418,"LAK");
        CURRENCY_CODES.put(422,"LBP");
        CURRENCY_CODES.put(426,"LSL");
        CURRENCY_CODES.put(430,"LRD");
        CURRENCY_CODES.put(434,"LYD");
        CURRENCY_CODES.put(440,"LTL");
        CURRENCY_CODES.put(446,"MOP");
        CURRENCY_CODES.put(454,"MWK");
        CURRENCY_CODES.put(458,"MYR");
        CURRENCY_CODES.put(462,"MVR");
        CURRENCY_CODES.put(478,"MRO");
        CURRENCY_CODES.put(480,"MUR");
        CURRENCY_CODES.put(484,"MXN");
        CURRENCY_CODES.put(496,"MNT");
        CURRENCY_CODES.put(498,"MDL");
        CURRENCY_CODES.put(504,"MAD");
        CURRENCY_CODES.put(512,"OMR");
        CURRENCY_CODES.put(516,"NAD");
        CURRENCY_CODES.put(524,"NPR");
        CURRENCY_CODES.put(532,"ANG");
        CURRENCY_CODES.put(533,"AWG");
        CURRENCY_CODES.put(548,"VUV");
        CURRENCY_CODES.put(554,"NZD");
        CURRENCY_CODES.put(558,"NIO");
        CURRENCY_CODES.put(566,"NGN");
        CURRENCY_CODES.put(578,"NOK");
        CURRENCY_CODES.put(586,"PKR");
        CURRENCY_CODES.put(590,"PAB");
        CURRENCY_CODES.put(598,"PGK");
        CURRENCY_CODES.put(600,"PYG");
        CURRENCY_CODES.put(604,"PEN");
        CURRENCY_CODES.put(608,"PHP");
        CURRENCY_CODES.put(634,"QAR");
        CURRENCY_CODES.put(643,"RUB");
        CURRENCY_CODES.put(646,"RWF");
        CURRENCY_CODES.put(654,"SHP");
        CURRENCY_CODES.put(678,"STD");
        CURRENCY_CODES.put(682,"SAR");
        CURRENCY_CODES.put(690,"SCR");
        CURRENCY_CODES.put(694,"SLL");
        CURRENCY_CODES.put(702,"SGD");
        CURRENCY_CODES.put(704,"VND");
        CURRENCY_CODES.put(706,"SOS");
        CURRENCY_CODES.put(710,"ZAR");
        CURRENCY_CODES.put(728,"SSP");
        CURRENCY_CODES.put(748,"SZL");
        CURRENCY_CODES.put(752,"SEK");
        CURRENCY_CODES.put(756,"CHF");
        CURRENCY_CODES.put(760,"SYP");
        CURRENCY_CODES.put(764,"THB");
        CURRENCY_CODES.put(776,"TOP");
        CURRENCY_CODES.put(780,"TTD");
        CURRENCY_CODES.put(784,"AED");
        CURRENCY_CODES.put(788,"TND");
        CURRENCY_CODES.put(800,"UGX");
        CURRENCY_CODES.put(807,"MKD");
        CURRENCY_CODES.put(818,"EGP");
        CURRENCY_CODES.put(826,"GBP");
        CURRENCY_CODES.put(834,"TZS");
        CURRENCY_CODES.put(840,"USD");
        CURRENCY_CODES.put(858,"UYU");
        CURRENCY_CODES.put(860,"UZS");
        CURRENCY_CODES.put(882,"WST");
        CURRENCY_CODES.put(886,"YER");
        CURRENCY_CODES.put(901,"TWD");
        CURRENCY_CODES.put(931,"CUC");
        CURRENCY_CODES.put(932,"ZWL");
        CURRENCY_CODES.put(934,"TMT");
        CURRENCY_CODES.put(936,"GHS");
        CURRENCY_CODES.put(937,"VEF");
        CURRENCY_CODES.put(938,"SDG");
        CURRENCY_CODES.put(940,"UYI");
        CURRENCY_CODES.put(941,"RSD");
        CURRENCY_CODES.put(943,"MZN");
        CURRENCY_CODES.put(944,"AZN");
        CURRENCY_CODES.put(946,"RON");
        CURRENCY_CODES.put(947,"CHE");
        CURRENCY_CODES.put(948,"CHW");
        CURRENCY_CODES.put(949,"TRY");
        CURRENCY_CODES.put(950,"XAF");
        CURRENCY_CODES.put(951,"XCD");
        CURRENCY_CODES.put(952,"XOF");
        CURRENCY_CODES.put(953,"XPF");
        CURRENCY_CODES.put(955,"XBA");
        CURRENCY_CODES.put(956,"XBB");
        CURRENCY_CODES.put(957,"XBC");
        CURRENCY_CODES.put(958,"XBD");
        CURRENCY_CODES.put(959,"XAU");
        CURRENCY_CODES.put(960,"XDR");
        CURRENCY_CODES.put(961,"XAG");
        CURRENCY_CODES.put(962,"XPT");
        CURRENCY_CODES.put(963,"XTS");
        CURRENCY_CODES.put(964,"XPD");
        CURRENCY_CODES.put(965,"XUA");
        CURRENCY_CODES.put(967,"ZMW");
        CURRENCY_CODES.put(968,"SRD");
        CURRENCY_CODES.put(969,"MGA");
        CURRENCY_CODES.put(970,"COU");
        CURRENCY_CODES.put(971,"AFN");
        CURRENCY_CODES.put(972,"TJS");
        CURRENCY_CODES.put(973,"AOA");
        CURRENCY_CODES.put(974,"BYR");
        CURRENCY_CODES.put(975,"BGN");
        CURRENCY_CODES.put(976,"CDF");
        CURRENCY_CODES.put(977,"BAM");
        CURRENCY_CODES.put(978,"EUR");
        CURRENCY_CODES.put(979,"MXV");
        CURRENCY_CODES.put(980,"UAH");
        CURRENCY_CODES.put(981,"GEL");
        CURRENCY_CODES.put(984,"BOV");
        CURRENCY_CODES.put(985,"PLN");
        CURRENCY_CODES.put(986,"BRL");
        CURRENCY_CODES.put(990,"CLF");
        CURRENCY_CODES.put(994,"XSU");
        CURRENCY_CODES.put(997,"USN");
        CURRENCY_CODES.put(999,"XXX");
    }

    public static String getCurrencyCode(int code){
        // Any code missing from the table returns "EUR". For example, 840 returns "USD", while 1
        // is absent and returns "EUR". Note that 999 maps to "XXX", not to the default.
        String toRet = "EUR";
        try{
            // The int is boxed to an Integer key. Both containsKey and get use that same boxed
            // value, so a key that is present never yields null.
            if (CURRENCY_CODES.containsKey(code))
                toRet = CURRENCY_CODES.get(code);
        }catch (Exception e){
            // keep the default code
        }
        return toRet;
    }

    public static String getCurrencyCodeByName(String name){
        // The default covers every failure of the parse. Null, "" and " 840" (with a space) all
        // make Integer.parseInt throw, so they return "EUR". Valid input such as "978" is parsed
        // to 978 and looked up, giving "EUR" as well.
        String toRet = "EUR";
        try{
            // Only plain decimal text is accepted; a three-letter code passed in, such as "USD",
            // fails to parse and falls back to "EUR".
            toRet = getCurrencyCode(Integer.parseInt(name));
        }catch (Exception e){
            // keep the default code
        }
        return toRet;
    }

    public static void runOnMainThread(Runnable r) {
        // On the main thread the Runnable runs synchronously, before this method returns. On any
        // other thread it is only queued, so the caller cannot assume it has finished when this
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Unlike Collections.singletonList, this returns an ArrayList that callers may add to or
     * remove from. A null argument gives a list holding one null.
     */
    public static <E> List<E> singletonList(E e){
        List<E> list = new ArrayList<>();
        list.add(e);
        return list;
    }


    /**
     * A Timer whose caller-supplied tag can be read back later. The tag is stored only in this
     * object and does not appear in the thread name.
     */
    public static class TaggedTimer extends Timer{
        private String tag;
        public TaggedTimer(String tag, String appendToName){
            // The thread name is "TaggedTimer: " followed by appendToName. The false makes the
            // timer thread non-daemon, so it keeps the process alive until cancel() is called.
            super("TaggedTimer: "+appendToName,false);
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }
}
