/*
 * Shows a radio list of languages and stores the chosen code in default SharedPreferences under
 * cur_language, where "system" means follow the device locale. Picking a button maps its view id
 * back to a code, saves it, stores the current scroll offset in AppSetting and recreates the
 * activity. The recreated fragment reads that offset once, deletes it and scrolls back to it.
 * Static helpers turn the saved code into a Locale or into a Chinese/non-Chinese answer, and
 * LanguageUtils uses them.
 */
package app.ui.language;

import android.content.Context;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.AppSetting;
import app.util2.AppLogger;
import app.util2.AppUtils;

public class LanguageFragment extends Fragment {
    /**
     * Pairs of language code and radio button id, filled in onCreateView; index 0 is the fallback
     * for both lookups.
     */
    public List<Pair<String,Integer>> languages = new ArrayList<>();
    public TextView titleView;
    
    public static Locale systemLocale;
    
    static {
        // Captured once when the class is first used, so later reads of systemLocale return that
        // snapshot even if the device locale changes while the process lives.
        systemLocale = getSystemLocale();
    }
    
    public static String getSavedLanguage( Context context) {
        try {
            // An unset preference reads as "system"; on failure the method returns null, which
            // callers treat like "system" through TextUtils.isEmpty.
            String code = PreferenceManager.getDefaultSharedPreferences(context).getString("cur_language", "system");
            return code;
        } catch (Exception e) {
            AppLogger.logException("LanguageFragment", e);
            return null;
        }
    }

    public static Locale getSavedLocale( Context context) {
        String language = getSavedLanguage(context);
        if (TextUtils.isEmpty(language) || language.toLowerCase().equals("system")) {
            return systemLocale;
        }
        // "tw" maps to Locale.TAIWAN (zh_TW); any other code becomes a language-only Locale, so
        // "pt" gives pt with no country.
        if (TextUtils.equals("tw", language.toLowerCase())) {
            return Locale.TAIWAN;
        }
        return new Locale(language);
    }
    
    public static Locale getSystemLocale() {
        // Takes the first preferred locale in the device list, and falls back to the JVM default
        // when that list is empty.
        if (LocaleList.getDefault() != null && LocaleList.getDefault().size() > 0) {
            return LocaleList.getDefault().get(0);
        }
        return Locale.getDefault();
    }
    
    public static boolean isNonChineseLanguage( Context context ) {
        String t = getSavedLanguage(context);
        if (TextUtils.isEmpty(t) || t.toLowerCase().equals("system")) {
            boolean b = false;
            try {
                // getISO3Language returns three-letter codes, such as zho for Chinese, so
                // contains("zh") matches them.
                b = systemLocale.getISO3Language().contains("zh");
            } catch (Exception e) {
                AppLogger.logException("LanguageFragment", e);
                return !t.contains("zh");
            }
            return !b;
        }
        // For saved codes, "tw" or anything containing "zh" counts as Chinese, so "en" returns
        // true and "tw" returns false.
        return !(t.contains("zh") || TextUtils.equals("tw", t.toLowerCase()));
    }

    /**
     * Compares the lower-cased input with the stored codes; empty or unknown input yields the
     * first pair's id, which is the system button, so languages must already be filled.
     */
    public int findLanguageId( String slang) {
        if (TextUtils.isEmpty(slang)) {
            return languages.get(0).second.intValue();
        }
        for ( Pair p : languages) {
            if (p.first.equals(slang.toLowerCase())) {
                return (int) p.second;
            }
        }
        return languages.get(0).second.intValue();
    }
    
    public String findLanguageCode( int id) {
        for ( Pair<String,Integer> p : languages) {
            // The Integer in the pair is unboxed for this comparison; when nothing matches, the
            // method logs and returns null.
            if (p.second == id) {
                return p.first;
            }
        }
        AppLogger.error("LanguageFragment", "failed to find language by id:%d", id);
        return null;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
               ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_languagesetting,
                   container, false);
        final ImageView cancelButton = (ImageView)root.findViewById(R.id.btn_cancel);
        titleView = (TextView)root.findViewById( R.id.title);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        
        // Pairs are appended on every view creation and lookups stop at the first match, so this
        // order puts "system" at the fallback index and decides which id each code resolves to.
        languages.add(new Pair<String,Integer>("system", R.id.system));        
        languages.add(new Pair<String,Integer>("en", R.id.english));
        languages.add(new Pair<String,Integer>("zh", R.id.chinese));
        languages.add(new Pair<String,Integer>("tw", R.id.chinese_tw));
        languages.add(new Pair<String,Integer>("af", R.id.af));
        languages.add(new Pair<String,Integer>("bg", R.id.bg));
        languages.add(new Pair<String,Integer>("bs", R.id.bs));
        languages.add(new Pair<String,Integer>("ca", R.id.ca));
        languages.add(new Pair<String,Integer>("cs", R.id.cs));
        languages.add(new Pair<String,Integer>("da", R.id.da));
        languages.add(new Pair<String,Integer>("de", R.id.de));
        languages.add(new Pair<String,Integer>("el", R.id.el));
        languages.add(new Pair<String,Integer>("es", R.id.es));
        languages.add(new Pair<String,Integer>("fr", R.id.fr));
        languages.add(new Pair<String,Integer>("hi", R.id.hi));
        languages.add(new Pair<String,Integer>("in", R.id.in));
        languages.add(new Pair<String,Integer>("it", R.id.it));        
        languages.add(new Pair<String,Integer>("ja", R.id.ja));
        languages.add(new Pair<String,Integer>("ko", R.id.ko));
        languages.add(new Pair<String,Integer>("ms", R.id.ms));
        languages.add(new Pair<String,Integer>("nb", R.id.nb));
        languages.add(new Pair<String,Integer>("nl", R.id.nl));
        languages.add(new Pair<String,Integer>("pl", R.id.pl));
        languages.add(new Pair<String,Integer>("pt", R.id.pt));
        languages.add(new Pair<String,Integer>("ru", R.id.ru));           
        languages.add(new Pair<String,Integer>("sv", R.id.sv));           
        languages.add(new Pair<String,Integer>("th", R.id.th));           
        languages.add(new Pair<String,Integer>("tr", R.id.tr));           
        languages.add(new Pair<String,Integer>("vi", R.id.vi));           
        
        // A saved code that has no button, or a null read, checks the system button.
        int selectedId = findLanguageId(getSavedLanguage(getContext()));
        final RadioGroup radioGroup = (RadioGroup) root.findViewById( R.id.radiogroup);
        radioGroup.check(selectedId);
        
        CharSequence s = getContext().getText(R.string.language);
        titleView.setText(s);
        final ScrollView scollView = (ScrollView)root.findViewById(R.id.scrollcontainer);
        
        final RadioButton selectBtn = (RadioButton)root.findViewById(selectedId);
        // This offset is stored by onCheckedChanged before recreate and removed once read, so a
        // later opening scrolls to the selection instead; -1 means no offset was stored.
        String yy = AppSetting.getInstance().getString("current_lang_scroll_y");
        int y = -1;
        if (!TextUtils.isEmpty(yy)) {
            y = AppUtils.parseIntOrZero(yy);
            AppSetting.getInstance().removeSetting("current_lang_scroll_y");
        }
        final int savedY = y;
        // restores the scroll position saved before recreating, or scrolls to the selected language
        selectBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs only on the first layout pass, so later layouts don't undo the user's own
                // scrolling.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (selectBtn == null) {
                    return;
                }
                if (savedY >= 0) {
                    scollView.scrollTo(0, savedY);
                }
                else {
                    // Scrolls only when the button sits more than 10 dp down; for example, with
                    // density 3 and y 600, 600 exceeds 30, so the view scrolls to 590.
                    if (selectBtn.getY() > AppUtils.getDensity() * 10) {
                        scollView.scrollTo(0, (int) selectBtn.getY()-10);
                    }
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,
                       int checkedId) {
                String lang = findLanguageCode(checkedId);
                // apply() writes to disk later but updates the in-memory preferences at once, so
                // the recreated activity already reads the new code.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("cur_language", lang).apply();
                
                int y = scollView.getScrollY();
                AppSetting.getInstance().setString("current_lang_scroll_y", Integer.toString(y));
                
                // Recreating the activity lets the new locale take effect; the next onCreateView
                // restores the stored scroll offset.
                getActivity().recreate();
            }
        });

        return root;
    }
    
}
