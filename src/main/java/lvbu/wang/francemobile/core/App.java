/*
 * Application class that keeps a static reference to itself and, at start, sets up crash
 * reporting, Hawk storage and the BLE manager, then picks the app language. initLanguage reads a
 * saved language name from preferences. If none is saved, it derives one from the system locale
 * and saves it; either way it sets the static language code and applies the locale through Quick.
 * It also holds a single MotorInfo in memory: saveMotor writes it to a private file by Java
 * serialization on a ThreadPool task, and getMotorInfo loads it from that file the first time it
 * is read.
 */
package lvbu.wang.francemobile.core;

import android.app.Application;
import android.os.Build;

import com.clj.fastble.BleManager;
import com.orhanobut.hawk.Hawk;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.constants.ConstantsValue;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.SharedPreferenceUtil;

public class App extends Application {

    /**
     * A single file name under getFilesDir, shared by saveMotorInfoToFile and getMotorInfo.
     */
    private final static String SAVE_MOTORINFO_FILENAME = "motor";
    private MotorInfo motorInfo;
    /**
     * 是否是中国
     */
    public static final Boolean china = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance is non-null for everything that follows, including
        // BaseActivity.getResources, which calls initLanguage through it.
        mInstance = this;
        CrashReport.initCrashReport(this, Quick.bugly(), false);
        initLanguage();
        Hawk.init(this).build();
        BleManager.getInstance().init(this);
    }

    /**
     * Two-letter code that initLanguage overwrites on each call with "zh", "es", "fr" or "en";
     * "en" applies before the first call.
     */
    public static String language = "en";
    public void initLanguage() {
        String currentLanguage = SharedPreferenceUtil.get(this,ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, ConstantsValue.DEFAULT_LANGUAGE).toString();
        L.e("mainLanguage", "currentLanguage = " + currentLanguage + " DEFAULT_LANGUAGE = " + ConstantsValue.DEFAULT_LANGUAGE);
        Locale myLocale = getResources().getConfiguration().locale;
        Locale thisLocale;
        // A match with the marker means no language has been chosen yet, so one is derived from
        // the system locale and saved for later launches.
        if(ConstantsValue.DEFAULT_LANGUAGE.equals(currentLanguage)){

            String languageS = myLocale.getLanguage();
            L.e("mainLanguage", "languageS = " + languageS);
            boolean zh = "zh".equals(languageS);
            // Chinese is offered only when Quick.version() is 0, 1, 4, 5, 6 or 7. For example, a
            // "zh" system locale under version 2 matches none of the branches and ends up with
            // English.
            boolean zhHaveLanguage = (Quick.version() == 0 || Quick.version() == 1 || Quick.version() == 4 ||
                    Quick.version() == 5 || Quick.version() == 6 || Quick.version() == 7);
            if(zh && zhHaveLanguage) {
                language = "zh";
                thisLocale =  Locale.CHINA;
                SharedPreferenceUtil.put(this, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, "Chinese");
            }else if("es".equals(languageS)){
                language = "es";
                thisLocale = new Locale("es", "ES");
                // The saved name depends on the version, "Spanish" for 0 and "Elespañol"
                // otherwise. The branch below accepts both.
                SharedPreferenceUtil.put(this, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, Quick.version() == 0 ? "Spanish":"Elespañol");
            }else if("fr".equals(languageS)) {
                language = "fr";
                thisLocale = Locale.FRANCE;
                SharedPreferenceUtil.put(this, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, "French");
            }else {
                language = "en";
                thisLocale = Locale.US;
                SharedPreferenceUtil.put(this, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, "English");
            }

        }else {
            // Maps saved names back to locales: "Chinese" to zh, "French" to fr, "Spanish" or
            // "Elespañol" to es, and anything else, including "English", to en.
            if ("Chinese".equals(currentLanguage)) {
                language = "zh";
                thisLocale =  Locale.CHINA;
            } else if ("French".equals(currentLanguage)) {
                language = "fr";
                thisLocale = Locale.FRANCE;
            } else if ("Spanish".equals(currentLanguage) || "Elespañol".equals(currentLanguage)) {
                language = "es";
                thisLocale = new Locale("es", "ES");
            } else {
                language = "en";
                thisLocale = Locale.US;
            }
        }
        L.e("LANGUAGEHHHH", "nowLanguage = " + SharedPreferenceUtil.get(this,ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, ConstantsValue.DEFAULT_LANGUAGE).toString());
        // Only the language part reaches Quick, so Locale.FRANCE passes just "fr" and the country
        // is dropped. Android N and later take the createConfiguration path; older versions take
        // updateConfiguration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Quick.createConfiguration(this,thisLocale.getLanguage());
        }else{
            Quick.updateConfiguration(this,thisLocale.getLanguage());
        }
    }

    private static App mInstance;
    public static App getInstance() {
        return mInstance;
    }

    /**
     * Bluetooth address of the held MotorInfo. The first call goes through getMotorInfo and so may
     * read the file.
     */
    public static String getBa() {
        return getInstance().getMotorInfo().getBluetoothAddress();
    }

    /**
     * The in-memory copy changes at once, so getMotorInfo in this process sees the new value
     * before the background file write finishes.
     */
    public void saveMotor(MotorInfo mMotorInfo){
        this.motorInfo = mMotorInfo;
        saveMotorInfoToFile(motorInfo);
    }

    private void saveMotorInfoToFile(final MotorInfo mMotor){
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                File saveMotorInfoFile = new File(getFilesDir().getAbsolutePath(), SAVE_MOTORINFO_FILENAME);
                FileOutputStream fos = null;
                ObjectOutputStream oos = null;
                try {
                    if (!saveMotorInfoFile.exists()) {
                        boolean isCreateFile = saveMotorInfoFile.createNewFile();
                        if(!isCreateFile){
                            L.e("mainBaseApp","create file fail");
                        }
                    }
                    fos = new FileOutputStream(saveMotorInfoFile);
                    oos = new ObjectOutputStream(fos);
                    // writeObject throws unless MotorInfo is Serializable. Any error is caught and
                    // printed, which leaves only the in-memory copy updated.
                    oos.writeObject(mMotor);
                    oos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Each close is tried separately inside finally, so a failure closing one
                    // stream does not skip the other.
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != oos) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public MotorInfo getMotorInfo() {
        // The file is read only while nothing is held in memory; once motorInfo is set, later
        // calls return it directly.
        if(null==motorInfo){
            File saveMotorInfoFile = new File(getFilesDir().getAbsolutePath(), SAVE_MOTORINFO_FILENAME);
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                // A missing file is created empty and a fresh MotorInfo is returned without being
                // stored. On the next call the file exists but is empty, so building the
                // ObjectInputStream throws EOFException, which is caught; the null check below
                // then stores a new MotorInfo.
                if(!saveMotorInfoFile.exists()){
                    boolean isCreateFile = saveMotorInfoFile.createNewFile();
                    if (!isCreateFile){
                        L.e("mainBaseApp","create file fail");
                    }
                    return new MotorInfo();
                }
                fis = new FileInputStream(saveMotorInfoFile);
                ois = new ObjectInputStream(fis);
                motorInfo = (MotorInfo) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != ois) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Any read or cast failure leaves the field null, so a default instance is stored and
            // null is never returned.
            if(null==motorInfo)
                motorInfo = new MotorInfo();
        }
        return motorInfo;
    }
}
