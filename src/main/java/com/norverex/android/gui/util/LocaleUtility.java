/*
 * Builds two lookup tables once from Android string resources. One maps lowercase two-letter
 * country codes to Country entries with resource-provided names. The other maps integer language
 * codes to Language entries with resource-provided names and, for most entries, a short Android
 * language code. Callers usually reach the tables through the lazily created shared instance. They
 * can then look entries up by exact key, get sorted copies of all entries, or search by code
 * ignoring case. The tables are filled only in the constructor and no method changes them later,
 * so every query reads the same fixed state, named by whatever Resources was passed at
 * construction.
 */
package com.norverex.android.gui.util;

import android.content.res.Resources;

import com.norverex.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds the country and language tables and answers lookups over them. Country and Language are
 * non-static inner classes, so each entry is created through, and keeps a reference to, the
 * LocaleUtility that built it.
 */
public class LocaleUtility {

    // singleton
    private static LocaleUtility instance;

    /**
     * Builds the shared instance on the first call and returns that same object afterwards. Only
     * the Resources passed on that first call is ever read; later calls ignore their argument.
     * Names therefore stay as resolved from the configuration current at that first call. For
     * example, if the first call happens while German resources are active, a later call after the
     * configuration changes to French still returns the German-named tables.
     */
    public static LocaleUtility getInstance(Resources r) {
        if (instance == null) {
            // The constructor is public, so other code may also build separate instances from
            // other Resources; those instances are independent and never replace the one stored
            // here.
            instance = new LocaleUtility(r);
        }
        return instance;
    }

    // fields    
    private final HashMap<String, Country> mCountries;
    /**
     * The country table is keyed by the same lowercase two-letter code stored in each Country. The
     * language table is keyed by the numeric code also stored in each Language. Both maps are
     * final and are filled only in the constructor; no method adds or removes entries later.
     */
    private final HashMap<Integer, Language> mLanguages;

    /**
     * Fills both tables eagerly with one getString call per entry, so construction costs one
     * resource lookup for every country and language. In every put below the map key equals the
     * code passed to the entry, and the lookup methods rely on that match.
     */
    public LocaleUtility(Resources r) {
        mCountries = new HashMap<String, Country>();
        mLanguages = new HashMap<Integer, Language>();

        // Country keys are lowercase, and getCountryName looks them up case-sensitively. A caller
        // passing "US" therefore gets null there, while matchCountry("US") finds the "us" entry.
        // Adding a country needs a matching string resource and one put here with the same code
        // used as both the key and the first constructor argument.
        mCountries.put("ad", new Country("ad", r.getString(R.string.country_ad)));
        mCountries.put("ae", new Country("ae", r.getString(R.string.country_ae)));
        mCountries.put("af", new Country("af", r.getString(R.string.country_af)));
        mCountries.put("ag", new Country("ag", r.getString(R.string.country_ag)));
        mCountries.put("ai", new Country("ai", r.getString(R.string.country_ai)));
        mCountries.put("al", new Country("al", r.getString(R.string.country_al)));
        mCountries.put("am", new Country("am", r.getString(R.string.country_am)));
        mCountries.put("an", new Country("an", r.getString(R.string.country_an)));
        mCountries.put("ao", new Country("ao", r.getString(R.string.country_ao)));
        mCountries.put("aq", new Country("aq", r.getString(R.string.country_aq)));
        mCountries.put("ar", new Country("ar", r.getString(R.string.country_ar)));
        mCountries.put("as", new Country("as", r.getString(R.string.country_as)));
        mCountries.put("at", new Country("at", r.getString(R.string.country_at)));
        mCountries.put("au", new Country("au", r.getString(R.string.country_au)));
        mCountries.put("aw", new Country("aw", r.getString(R.string.country_aw)));
        mCountries.put("ax", new Country("ax", r.getString(R.string.country_ax)));
        mCountries.put("az", new Country("az", r.getString(R.string.country_az)));

        mCountries.put("ba", new Country("ba", r.getString(R.string.country_ba)));
        mCountries.put("bb", new Country("bb", r.getString(R.string.country_bb)));
        mCountries.put("bd", new Country("bd", r.getString(R.string.country_bd)));
        mCountries.put("be", new Country("be", r.getString(R.string.country_be)));
        mCountries.put("bf", new Country("bf", r.getString(R.string.country_bf)));
        mCountries.put("bg", new Country("bg", r.getString(R.string.country_bg)));
        mCountries.put("bh", new Country("bh", r.getString(R.string.country_bh)));
        mCountries.put("bi", new Country("bi", r.getString(R.string.country_bi)));
        mCountries.put("bj", new Country("bj", r.getString(R.string.country_bj)));
        mCountries.put("bl", new Country("bl", r.getString(R.string.country_bl)));
        mCountries.put("bm", new Country("bm", r.getString(R.string.country_bm)));
        mCountries.put("bn", new Country("bn", r.getString(R.string.country_bn)));
        mCountries.put("bo", new Country("bo", r.getString(R.string.country_bo)));
        mCountries.put("br", new Country("br", r.getString(R.string.country_br)));
        mCountries.put("bs", new Country("bs", r.getString(R.string.country_bs)));
        mCountries.put("bt", new Country("bt", r.getString(R.string.country_bt)));
        mCountries.put("bv", new Country("bv", r.getString(R.string.country_bv)));
        mCountries.put("bw", new Country("bw", r.getString(R.string.country_bw)));
        mCountries.put("by", new Country("by", r.getString(R.string.country_by)));
        mCountries.put("bz", new Country("bz", r.getString(R.string.country_bz)));

        mCountries.put("ca", new Country("ca", r.getString(R.string.country_ca)));
        mCountries.put("cc", new Country("cc", r.getString(R.string.country_cc)));
        mCountries.put("cd", new Country("cd", r.getString(R.string.country_cd)));
        mCountries.put("cf", new Country("cf", r.getString(R.string.country_cf)));
        mCountries.put("cg", new Country("cg", r.getString(R.string.country_cg)));
        mCountries.put("ch", new Country("ch", r.getString(R.string.country_ch)));
        mCountries.put("ci", new Country("ci", r.getString(R.string.country_ci)));
        mCountries.put("ck", new Country("ck", r.getString(R.string.country_ck)));
        mCountries.put("cl", new Country("cl", r.getString(R.string.country_cl)));
        mCountries.put("cm", new Country("cm", r.getString(R.string.country_cm)));
        mCountries.put("cn", new Country("cn", r.getString(R.string.country_cn)));
        mCountries.put("co", new Country("co", r.getString(R.string.country_co)));
        mCountries.put("cr", new Country("cr", r.getString(R.string.country_cr)));
        mCountries.put("cu", new Country("cu", r.getString(R.string.country_cu)));
        mCountries.put("cv", new Country("cv", r.getString(R.string.country_cv)));
        mCountries.put("cx", new Country("cx", r.getString(R.string.country_cx)));
        mCountries.put("cy", new Country("cy", r.getString(R.string.country_cy)));
        mCountries.put("cz", new Country("cz", r.getString(R.string.country_cz)));

        mCountries.put("de", new Country("de", r.getString(R.string.country_de)));
        mCountries.put("dj", new Country("dj", r.getString(R.string.country_dj)));
        mCountries.put("dk", new Country("dk", r.getString(R.string.country_dk)));
        mCountries.put("dm", new Country("dm", r.getString(R.string.country_dm)));
        mCountries.put("do", new Country("do", r.getString(R.string.country_do)));
        mCountries.put("dz", new Country("dz", r.getString(R.string.country_dz)));

        mCountries.put("ec", new Country("ec", r.getString(R.string.country_ec)));
        mCountries.put("ee", new Country("ee", r.getString(R.string.country_ee)));
        mCountries.put("eg", new Country("eg", r.getString(R.string.country_eg)));
        mCountries.put("eh", new Country("eh", r.getString(R.string.country_eh)));
        mCountries.put("er", new Country("er", r.getString(R.string.country_er)));
        mCountries.put("es", new Country("es", r.getString(R.string.country_es)));
        mCountries.put("et", new Country("et", r.getString(R.string.country_et)));

        mCountries.put("fi", new Country("fi", r.getString(R.string.country_fi)));
        mCountries.put("fj", new Country("fj", r.getString(R.string.country_fj)));
        mCountries.put("fk", new Country("fk", r.getString(R.string.country_fk)));
        mCountries.put("fm", new Country("fm", r.getString(R.string.country_fm)));
        mCountries.put("fo", new Country("fo", r.getString(R.string.country_fo)));
        mCountries.put("fr", new Country("fr", r.getString(R.string.country_fr)));

        mCountries.put("ga", new Country("ga", r.getString(R.string.country_ga)));
        mCountries.put("gb", new Country("gb", r.getString(R.string.country_gb)));
        mCountries.put("gd", new Country("gd", r.getString(R.string.country_gd)));
        mCountries.put("ge", new Country("ge", r.getString(R.string.country_ge)));
        mCountries.put("gf", new Country("gf", r.getString(R.string.country_gf)));
        mCountries.put("gg", new Country("gg", r.getString(R.string.country_gg)));
        mCountries.put("gh", new Country("gh", r.getString(R.string.country_gh)));
        mCountries.put("gi", new Country("gi", r.getString(R.string.country_gi)));
        mCountries.put("gl", new Country("gl", r.getString(R.string.country_gl)));
        mCountries.put("gm", new Country("gm", r.getString(R.string.country_gm)));
        mCountries.put("gn", new Country("gn", r.getString(R.string.country_gn)));
        mCountries.put("gp", new Country("gp", r.getString(R.string.country_gp)));
        mCountries.put("gq", new Country("gq", r.getString(R.string.country_gq)));
        mCountries.put("gr", new Country("gr", r.getString(R.string.country_gr)));
        mCountries.put("gs", new Country("gs", r.getString(R.string.country_gs)));
        mCountries.put("gt", new Country("gt", r.getString(R.string.country_gt)));
        mCountries.put("gu", new Country("gu", r.getString(R.string.country_gu)));
        mCountries.put("gw", new Country("gw", r.getString(R.string.country_gw)));
        mCountries.put("gy", new Country("gy", r.getString(R.string.country_gy)));

        mCountries.put("hk", new Country("hk", r.getString(R.string.country_hk)));
        mCountries.put("hm", new Country("hm", r.getString(R.string.country_hm)));
        mCountries.put("hn", new Country("hn", r.getString(R.string.country_hn)));
        mCountries.put("hr", new Country("hr", r.getString(R.string.country_hr)));
        mCountries.put("ht", new Country("ht", r.getString(R.string.country_ht)));
        mCountries.put("hu", new Country("hu", r.getString(R.string.country_hu)));

        mCountries.put("id", new Country("id", r.getString(R.string.country_id)));
        mCountries.put("ie", new Country("ie", r.getString(R.string.country_ie)));
        mCountries.put("il", new Country("il", r.getString(R.string.country_il)));
        mCountries.put("im", new Country("im", r.getString(R.string.country_im)));
        mCountries.put("in", new Country("in", r.getString(R.string.country_in)));
        mCountries.put("io", new Country("io", r.getString(R.string.country_io)));
        mCountries.put("iq", new Country("iq", r.getString(R.string.country_iq)));
        mCountries.put("ir", new Country("ir", r.getString(R.string.country_ir)));
        mCountries.put("is", new Country("is", r.getString(R.string.country_is)));
        mCountries.put("it", new Country("it", r.getString(R.string.country_it)));

        mCountries.put("je", new Country("je", r.getString(R.string.country_je)));
        mCountries.put("jm", new Country("jm", r.getString(R.string.country_jm)));
        mCountries.put("jo", new Country("jo", r.getString(R.string.country_jo)));
        mCountries.put("jp", new Country("jp", r.getString(R.string.country_jp)));

        mCountries.put("ke", new Country("ke", r.getString(R.string.country_ke)));
        mCountries.put("kg", new Country("kg", r.getString(R.string.country_kg)));
        mCountries.put("kh", new Country("kh", r.getString(R.string.country_kh)));
        mCountries.put("ki", new Country("ki", r.getString(R.string.country_ki)));
        mCountries.put("km", new Country("km", r.getString(R.string.country_km)));
        mCountries.put("kn", new Country("kn", r.getString(R.string.country_kn)));
        mCountries.put("kp", new Country("kp", r.getString(R.string.country_kp)));
        mCountries.put("kr", new Country("kr", r.getString(R.string.country_kr)));
        mCountries.put("kw", new Country("kw", r.getString(R.string.country_kw)));
        mCountries.put("ky", new Country("ky", r.getString(R.string.country_ky)));
        mCountries.put("kz", new Country("kz", r.getString(R.string.country_kz)));

        mCountries.put("la", new Country("la", r.getString(R.string.country_la)));
        mCountries.put("lb", new Country("lb", r.getString(R.string.country_lb)));
        mCountries.put("lc", new Country("lc", r.getString(R.string.country_lc)));
        mCountries.put("li", new Country("li", r.getString(R.string.country_li)));
        mCountries.put("lk", new Country("lk", r.getString(R.string.country_lk)));
        mCountries.put("lr", new Country("lr", r.getString(R.string.country_lr)));
        mCountries.put("ls", new Country("ls", r.getString(R.string.country_ls)));
        mCountries.put("lt", new Country("lt", r.getString(R.string.country_lt)));
        mCountries.put("lu", new Country("lu", r.getString(R.string.country_lu)));
        mCountries.put("lv", new Country("lv", r.getString(R.string.country_lv)));
        mCountries.put("ly", new Country("ly", r.getString(R.string.country_ly)));

        mCountries.put("ma", new Country("ma", r.getString(R.string.country_ma)));
        mCountries.put("mc", new Country("mc", r.getString(R.string.country_mc)));
        mCountries.put("md", new Country("md", r.getString(R.string.country_md)));
        mCountries.put("me", new Country("me", r.getString(R.string.country_me)));
        mCountries.put("mf", new Country("mf", r.getString(R.string.country_mf)));
        mCountries.put("mg", new Country("mg", r.getString(R.string.country_mg)));
        mCountries.put("mh", new Country("mh", r.getString(R.string.country_mh)));
        mCountries.put("mk", new Country("mk", r.getString(R.string.country_mk)));
        mCountries.put("ml", new Country("ml", r.getString(R.string.country_ml)));
        mCountries.put("mm", new Country("mm", r.getString(R.string.country_mm)));
        mCountries.put("mn", new Country("mn", r.getString(R.string.country_mn)));
        mCountries.put("mo", new Country("mo", r.getString(R.string.country_mo)));
        mCountries.put("mp", new Country("mp", r.getString(R.string.country_mp)));
        mCountries.put("mq", new Country("mq", r.getString(R.string.country_mq)));
        mCountries.put("mr", new Country("mr", r.getString(R.string.country_mr)));
        mCountries.put("ms", new Country("ms", r.getString(R.string.country_ms)));
        mCountries.put("mt", new Country("mt", r.getString(R.string.country_mt)));
        mCountries.put("mu", new Country("mu", r.getString(R.string.country_mu)));
        mCountries.put("mv", new Country("mv", r.getString(R.string.country_mv)));
        mCountries.put("mw", new Country("mw", r.getString(R.string.country_mw)));
        mCountries.put("mx", new Country("mx", r.getString(R.string.country_mx)));
        mCountries.put("my", new Country("my", r.getString(R.string.country_my)));
        mCountries.put("mz", new Country("mz", r.getString(R.string.country_mz)));

        mCountries.put("na", new Country("na", r.getString(R.string.country_na)));
        mCountries.put("nc", new Country("nc", r.getString(R.string.country_nc)));
        mCountries.put("ne", new Country("ne", r.getString(R.string.country_ne)));
        mCountries.put("nf", new Country("nf", r.getString(R.string.country_nf)));
        mCountries.put("ng", new Country("ng", r.getString(R.string.country_ng)));
        mCountries.put("ni", new Country("ni", r.getString(R.string.country_ni)));
        mCountries.put("nl", new Country("nl", r.getString(R.string.country_nl)));
        mCountries.put("no", new Country("no", r.getString(R.string.country_no)));
        mCountries.put("np", new Country("np", r.getString(R.string.country_np)));
        mCountries.put("nr", new Country("nr", r.getString(R.string.country_nr)));
        mCountries.put("nu", new Country("nu", r.getString(R.string.country_nu)));
        mCountries.put("nz", new Country("nz", r.getString(R.string.country_nz)));

        mCountries.put("om", new Country("om", r.getString(R.string.country_om)));

        mCountries.put("pa", new Country("pa", r.getString(R.string.country_pa)));
        mCountries.put("pe", new Country("pe", r.getString(R.string.country_pe)));
        mCountries.put("pf", new Country("pf", r.getString(R.string.country_pf)));
        mCountries.put("pg", new Country("pg", r.getString(R.string.country_pg)));
        mCountries.put("ph", new Country("ph", r.getString(R.string.country_ph)));
        mCountries.put("pk", new Country("pk", r.getString(R.string.country_pk)));
        mCountries.put("pl", new Country("pl", r.getString(R.string.country_pl)));
        mCountries.put("pm", new Country("pm", r.getString(R.string.country_pm)));
        mCountries.put("pn", new Country("pn", r.getString(R.string.country_pn)));
        mCountries.put("pr", new Country("pr", r.getString(R.string.country_pr)));
        mCountries.put("ps", new Country("ps", r.getString(R.string.country_ps)));
        mCountries.put("pt", new Country("pt", r.getString(R.string.country_pt)));
        mCountries.put("pw", new Country("pw", r.getString(R.string.country_pw)));
        mCountries.put("py", new Country("py", r.getString(R.string.country_py)));

        mCountries.put("qa", new Country("qa", r.getString(R.string.country_qa)));

        mCountries.put("re", new Country("re", r.getString(R.string.country_re)));
        mCountries.put("ro", new Country("ro", r.getString(R.string.country_ro)));
        mCountries.put("rs", new Country("rs", r.getString(R.string.country_rs)));
        mCountries.put("ru", new Country("ru", r.getString(R.string.country_ru)));
        mCountries.put("rw", new Country("rw", r.getString(R.string.country_rw)));

        mCountries.put("sa", new Country("sa", r.getString(R.string.country_sa)));
        mCountries.put("sb", new Country("sb", r.getString(R.string.country_sb)));
        mCountries.put("sc", new Country("sc", r.getString(R.string.country_sc)));
        mCountries.put("sd", new Country("sd", r.getString(R.string.country_sd)));
        mCountries.put("se", new Country("se", r.getString(R.string.country_se)));
        mCountries.put("sg", new Country("sg", r.getString(R.string.country_sg)));
        mCountries.put("sh", new Country("sh", r.getString(R.string.country_sh)));
        mCountries.put("si", new Country("si", r.getString(R.string.country_si)));
        mCountries.put("sj", new Country("sj", r.getString(R.string.country_sj)));
        mCountries.put("sk", new Country("sk", r.getString(R.string.country_sk)));
        mCountries.put("sl", new Country("sl", r.getString(R.string.country_sl)));
        mCountries.put("sm", new Country("sm", r.getString(R.string.country_sm)));
        mCountries.put("sn", new Country("sn", r.getString(R.string.country_sn)));
        mCountries.put("so", new Country("so", r.getString(R.string.country_so)));
        mCountries.put("sr", new Country("sr", r.getString(R.string.country_sr)));
        mCountries.put("st", new Country("st", r.getString(R.string.country_st)));
        mCountries.put("sv", new Country("sv", r.getString(R.string.country_sv)));
        mCountries.put("sy", new Country("sy", r.getString(R.string.country_sy)));
        mCountries.put("sz", new Country("sz", r.getString(R.string.country_sz)));

        mCountries.put("tc", new Country("tc", r.getString(R.string.country_tc)));
        mCountries.put("td", new Country("td", r.getString(R.string.country_td)));
        mCountries.put("tf", new Country("tf", r.getString(R.string.country_tf)));
        mCountries.put("tg", new Country("tg", r.getString(R.string.country_tg)));
        mCountries.put("th", new Country("th", r.getString(R.string.country_th)));
        mCountries.put("tj", new Country("tj", r.getString(R.string.country_tj)));
        mCountries.put("tk", new Country("tk", r.getString(R.string.country_tk)));
        mCountries.put("tl", new Country("tl", r.getString(R.string.country_tl)));
        mCountries.put("tm", new Country("tm", r.getString(R.string.country_tm)));
        mCountries.put("tn", new Country("tn", r.getString(R.string.country_tn)));
        mCountries.put("to", new Country("to", r.getString(R.string.country_to)));
        mCountries.put("tr", new Country("tr", r.getString(R.string.country_tr)));
        mCountries.put("tt", new Country("tt", r.getString(R.string.country_tt)));
        mCountries.put("tv", new Country("tv", r.getString(R.string.country_tv)));
        mCountries.put("tw", new Country("tw", r.getString(R.string.country_tw)));
        mCountries.put("tz", new Country("tz", r.getString(R.string.country_tz)));

        mCountries.put("ua", new Country("ua", r.getString(R.string.country_ua)));
        mCountries.put("ug", new Country("ug", r.getString(R.string.country_ug)));
        mCountries.put("um", new Country("um", r.getString(R.string.country_um)));
        mCountries.put("us", new Country("us", r.getString(R.string.country_us)));
        mCountries.put("uy", new Country("uy", r.getString(R.string.country_uy)));
        mCountries.put("uz", new Country("uz", r.getString(R.string.country_uz)));

        mCountries.put("va", new Country("va", r.getString(R.string.country_va)));
        mCountries.put("vc", new Country("vc", r.getString(R.string.country_vc)));
        mCountries.put("ve", new Country("ve", r.getString(R.string.country_ve)));
        mCountries.put("vg", new Country("vg", r.getString(R.string.country_vg)));
        mCountries.put("vi", new Country("vi", r.getString(R.string.country_vi)));
        mCountries.put("vn", new Country("vn", r.getString(R.string.country_vn)));
        mCountries.put("vu", new Country("vu", r.getString(R.string.country_vu)));

        mCountries.put("wf", new Country("wf", r.getString(R.string.country_wf)));
        mCountries.put("ws", new Country("ws", r.getString(R.string.country_ws)));

        mCountries.put("ye", new Country("ye", r.getString(R.string.country_ye)));
        mCountries.put("yt", new Country("yt", r.getString(R.string.country_yt)));

        mCountries.put("za", new Country("za", r.getString(R.string.country_za)));
        mCountries.put("zm", new Country("zm", r.getString(R.string.country_zm)));
        mCountries.put("zw", new Country("zw", r.getString(R.string.country_zw)));
        // Language keys are sparse: for example, 2, 5 and 23 have no entry, so getLanguage
        // returning null is a normal outcome. The third argument is the code that matchLanguage
        // compares against, and every code given here is distinct.
        mLanguages.put(1, new Language(1, r.getString(R.string.lang_1), "en"));
        mLanguages.put(3, new Language(3, r.getString(R.string.lang_3), "de"));
        mLanguages.put(4, new Language(4, r.getString(R.string.lang_4), "es"));
        mLanguages.put(6, new Language(6, r.getString(R.string.lang_6), "fr"));
        mLanguages.put(10, new Language(10, r.getString(R.string.lang_10), "pl"));
        mLanguages.put(11, new Language(11, r.getString(R.string.lang_11), "zh"));
        mLanguages.put(12, new Language(12, r.getString(R.string.lang_12), "ru"));
        mLanguages.put(13, new Language(13, r.getString(R.string.lang_13), "it"));
        mLanguages.put(14, new Language(14, r.getString(R.string.lang_14), "ar"));
        mLanguages.put(15, new Language(15, r.getString(R.string.lang_15), "fa"));
        mLanguages.put(16, new Language(16, r.getString(R.string.lang_16), "el"));
        mLanguages.put(17, new Language(17, r.getString(R.string.lang_17), "pt"));
        mLanguages.put(18, new Language(18, r.getString(R.string.lang_18), "hi"));
        mLanguages.put(19, new Language(19, r.getString(R.string.lang_19), "ja"));
        // Built with the two-argument constructor, so its Android code is null. Because of that,
        // matchLanguage can never return this entry, but getLanguage(20) still finds it and
        // getLanguages still lists it.
        mLanguages.put(20, new Language(20, r.getString(R.string.lang_20)));
        mLanguages.put(21, new Language(21, r.getString(R.string.lang_21), "sk"));
        mLanguages.put(22, new Language(22, r.getString(R.string.lang_22), "cs"));
        mLanguages.put(24, new Language(24, r.getString(R.string.lang_24), "da"));
        mLanguages.put(25, new Language(25, r.getString(R.string.lang_25), "fi"));
        mLanguages.put(27, new Language(27, r.getString(R.string.lang_27), "hu"));
        mLanguages.put(28, new Language(28, r.getString(R.string.lang_28), "id"));
        mLanguages.put(29, new Language(29, r.getString(R.string.lang_29), "ms"));
        mLanguages.put(30, new Language(30, r.getString(R.string.lang_30), "nl"));
        mLanguages.put(31, new Language(31, r.getString(R.string.lang_31), "no"));
        mLanguages.put(32, new Language(32, r.getString(R.string.lang_32), "sv"));
        mLanguages.put(33, new Language(33, r.getString(R.string.lang_33), "th"));
        mLanguages.put(34, new Language(34, r.getString(R.string.lang_34), "tr"));
        mLanguages.put(35, new Language(35, r.getString(R.string.lang_35), "vi"));
        mLanguages.put(36, new Language(36, r.getString(R.string.lang_36), "ko"));
        // Like entry 20, this has no Android code, so it is reachable only by its numeric code or
        // through the sorted list.
        mLanguages.put(37, new Language(37, r.getString(R.string.lang_37)));
        mLanguages.put(39, new Language(39, r.getString(R.string.lang_39), "et"));
        mLanguages.put(41, new Language(41, r.getString(R.string.lang_41), "kk"));
        mLanguages.put(42, new Language(42, r.getString(R.string.lang_42), "lv"));
        mLanguages.put(43, new Language(43, r.getString(R.string.lang_43), "lt"));
        mLanguages.put(44, new Language(44, r.getString(R.string.lang_44), "uk"));
        mLanguages.put(45, new Language(45, r.getString(R.string.lang_45), "bg"));
    }

    /**
     * Returns the name for an exact, case-sensitive key, or null when no entry has that key. A
     * null argument also yields null, because HashMap accepts a null key and none is stored. For
     * example, "de" gives the country_de resource string, while "DE" or "xx" gives null.
     */
    public String getCountryName(String country) {
        Country temp = mCountries.get(country);
        // Country.toString returns the stored name, so this is the same value getCountryName would
        // return on the entry.
        return temp == null ? null : temp.toString();
    }

    /**
     * Builds a new list on each call, so callers may reorder or remove items without touching the
     * table; the Country objects themselves are shared, not copied. Sorting uses
     * Country.compareTo, which compares names with String.compareTo by UTF-16 code unit rather
     * than by a locale's alphabet. As a result, uppercase initials come before lowercase ones, and
     * a name starting with an accented capital sorts after one starting with "Z".
     */
    public LinkedList<Country> getCountries() {
        LinkedList<Country> countries = new LinkedList<Country>(mCountries.values());
        Collections.sort(countries);
        return countries;
    }

    /**
     * Follows the same rules as getCountries: a fresh list sorted by name through
     * String.compareTo. It holds every language, including entries 20 and 37, which have no
     * Android code.
     */
    public LinkedList<Language> getLanguages() {
        LinkedList<Language> languages = new LinkedList<Language>(mLanguages.values());
        Collections.sort(languages);
        return languages;
    }

    /**
     * Looks the entry up directly by numeric key after boxing the int to an Integer. It returns
     * null for codes with no entry, such as 2 or 23.
     */
    public Language getLanguage(int languageCode) {
        return mLanguages.get(languageCode);
    }

    /**
     * Returns the language whose Android code equals the argument ignoring case, or null when the
     * argument is null or nothing matches. For example, "PT" finds entry 17, whose code is "pt".
     * By contrast, "pt-BR" finds nothing, because the whole string is compared and no prefix
     * matching is done.
     */
    public Language matchLanguage(final String displayLang) {
        if (displayLang != null) {
            // The scan runs over a copy of the map values in HashMap iteration order, not sorted
            // order. Since no two entries share an Android code, at most one can match, so that
            // order cannot change the result.
            final LinkedList<Language> languages = new LinkedList<Language>(mLanguages.values());
            for (int i = 0; i < languages.size(); i++) {
                // The argument, not the stored code, is the receiver in the check that follows.
                // Entries with a null Android code are therefore skipped rather than causing a
                // NullPointerException, because equalsIgnoreCase(null) returns false.
                Language language = languages.get(i);
                // some languages have no android code
                if (displayLang.equalsIgnoreCase(language.getAndroidCode())) {
                    return language;
                }
            }
            return null;
        }
        // A null argument skips the scan and gives the same null as a failed match, so callers
        // cannot tell the two cases apart from the result.
        return null;
    }

    /**
     * Returns the country whose two-letter code equals the argument ignoring case, or null for a
     * null argument or no match. Unlike getCountryName, this accepts either case, so "GB" and "gb"
     * both find the gb entry. The whole string is compared, so a tag like "en-GB" finds nothing.
     */
    public Country matchCountry(final String displayCountry) {
        if (displayCountry != null) {
            final LinkedList<Country> countries = new LinkedList<Country>(mCountries.values());
            for (int i = 0; i < countries.size(); i++) {
                Country country = countries.get(i);
                // Here the stored code is the receiver of equalsIgnoreCase. This works because
                // every entry in the constructor is built with a literal non-null code; a Country
                // created with a null code would make this call throw a NullPointerException.
                if (country.getCountryCode().equalsIgnoreCase(displayCountry)) {
                    return country;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Pairs a two-letter code with its resource-provided name; both fields are final and set once.
     * As a non-static inner class, it can only be created through an enclosing instance (outer.new
     * Country(...)), and each entry keeps that instance reachable.
     */
    public class Country implements Comparable<Country> {

        private final String mCountryName;
        private final String mCountryCode;

        /**
         * Takes the code first and the name second, matching every call in the LocaleUtility
         * constructor; swapping the arguments would put names into the code field and break both
         * lookup methods.
         */
        public Country(String countryCode, String countryName) {
            mCountryCode = countryCode;
            mCountryName = countryName;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

        public String getCountryName() {
            return mCountryName;
        }

        /**
         * Returns the name rather than the code, so string concatenation and any code that renders
         * entries through toString shows the name.
         */
        @Override
        public String toString() {
            return mCountryName;
        }

        /**
         * Orders entries by name only. Two countries with equal names compare as 0 even when their
         * codes differ, and since equals is not overridden, this ordering does not agree with
         * equals. A null name on either side, or a null argument, throws a NullPointerException
         * here.
         */
        @Override
        public int compareTo(Country comparee) {
            return mCountryName.compareTo(comparee.getCountryName());
        }
    }

    /**
     * Groups a numeric code, which is also the table key, a resource-provided name, and an Android
     * code that may be null. All three fields are final.
     */
    public class Language implements Comparable<Language> {

        private final int mLanguageCode;
        private final String mLanguageName;
        private final String mAndroidCode;

        /**
         * Leaves the Android code null, which makes matchLanguage skip this entry permanently.
         */
        public Language(int languageCode, String languageName) {
            mLanguageCode = languageCode;
            mLanguageName = languageName;
            mAndroidCode = null;
        }

        /**
         * Stores the Android code exactly as given, with no case change. matchLanguage compares
         * ignoring case, so "PT" and "pt" behave the same on lookup.
         */
        public Language(int languageCode, String languageName, String androidCode) {
            mLanguageCode = languageCode;
            mLanguageName = languageName;
            mAndroidCode = androidCode;
        }

        /**
         * Returns null for entries built with the two-argument constructor (codes 20 and 37 in the
         * table), so callers must check the value before using it, for example before passing it
         * to a java.util.Locale constructor.
         */
        public String getAndroidCode() {
            return mAndroidCode;
        }

        /**
         * Equals the key the entry is stored under, so for any entry l in the table,
         * getLanguage(l.getLanguageCode()) returns l.
         */
        public int getLanguageCode() {
            return mLanguageCode;
        }

        public String getLanguageName() {
            return mLanguageName;
        }

        @Override
        public String toString() {
            return mLanguageName;
        }

        /**
         * Uses the same ordering as Country.compareTo: by name through String.compareTo,
         * case-sensitive and by UTF-16 code unit. Equal names compare as 0 whatever their numeric
         * codes, and a null name throws a NullPointerException.
         */
        @Override
        public int compareTo(Language comparee) {
            return mLanguageName.compareTo(comparee.getLanguageName());
        }
    }
}
