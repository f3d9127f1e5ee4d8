/*
 * Parses plist manifests into an app model: each app holds sub apps, and each sub app holds sounds
 * and contents whose conditions are grouped in lists. The constructors only read plist keys. The
 * static loaders then call validate, which finds the icon, silhouette, BGM and sound files under a
 * directory and stores their absolute paths. Path getters return null until validate has reached
 * that entry, so apps must come from these loaders before their paths are read. Parse errors are
 * logged rather than thrown, and a missing file only makes validate stop early.
 */
package mobi.garleto.moff.android.app;

import android.content.res.AssetManager;
import android.util.Log;

import io.keiji.plistparser.PListArray;
import io.keiji.plistparser.PListDict;
import io.keiji.plistparser.PListException;
import io.keiji.plistparser.PListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mobi.garleto.moff.android.common.FindUtils;

import org.apache.commons.io.IOUtils;

/**
 * アプリ
 */
public class MoffApp implements Serializable {

    /** ログ用 */
    private static final String TAG = MoffApp.class.getSimpleName();

    /** スキーマ */
    private static final String SCHEME = "file://";

    /** 情報ファイル */
    public static final String MANIFEST_NAME = "MoffAppInfo.plist";

    /**
     * Asset path of the plist array that lists the built-in apps; loadBuiltIn reads it.
     */
    private static final String BUILTIN_MANIFEST_PATH = "builtin/MOFBuiltinApps.plist";

    /** アイコン画像拡張子 */
    private static final String[] sImageExtensions = { ".png", ".jpg" };

    /** サウンド拡張子 */
    private static final String[] sSoundExtensions = { ".mp3", ".ogg", ".aac" };

    /** アプリID */
    public final String id;

    /** アイコン(カラー)ファイルID */
    String iconFileName;

    /** アイコン(シルエット)ファイルID */
    String silhouetteFileName;

    /** アイコン色(16進数 RGB 16) */
    public final String color;

    /** サブアプリリスト */
    private final List<SubApp> subAppList = new ArrayList<SubApp>();

    public final String en;

    public final String className;

    private String iconFilePath;

    /**
     * Filled like iconFilePath, but for the silhouette image.
     */
    private String silhouetteFilePath;

    public String getIconFilePath() {
        return iconFilePath;
    }

    public String getSilhouetteFilePath() {
        return silhouetteFilePath;
    }

    /** サブアプリリストを取得する */
    public List<SubApp> getSubAppList() {
        // Returns the field itself, so a caller's changes alter this app's list.
        return subAppList;
    }

    /**
     * コンストラクタ
     * @param plist 情報Dict
     * @throws PListException PListエラー
     */
    public MoffApp(PListDict plist) throws PListException {

        // アプリID
        id = plist.has("id") ? plist.getString("id") : null;

        // アイコン(カラー)ファイルID
        iconFileName = plist.has("icon") ? plist.getString("icon") : null;

        //アイコン(シルエット)ファイルID
        silhouetteFileName = plist.has("silhouette") ? plist.getString("silhouette") : null;

        en = plist.has("en") ? plist.getString("en") : null;

        className = plist.has("class") ? plist.getString("class") : null;

        // アイコン色(16進数 RGB 16)
        color = plist.has("color") ? plist.getString("color") : null;

        // サブアプリリスト
        PListArray array = plist.getPListArray("subapps");
        // Unlike the string keys above, "subapps" is read without a has() check, so each manifest
        // entry is expected to carry it. Each dict becomes a SubApp that keeps a reference back to
        // this app.
        for (int i = 0, len = array.size(); i < len; i++) {
            SubApp subApp = new SubApp(this, array.getPListDict(i));
            subAppList.add(subApp);
        }
    }

    /**
     * アプリを作成する
     * @param dir アプリ格納ディレクトリ
     * @return アプリ
     * @throws FileNotFoundException 情報ファイルを開けない場合
     */
    public static MoffApp load(File dir) throws FileNotFoundException {
        // Returns null when the manifest is missing or fails to parse. Otherwise the app is
        // returned whatever validate reports, so a failed check leaves the paths it had not
        // reached as null.
        MoffApp app = null;
        File f = new File(dir, MANIFEST_NAME);
        if (!f.exists()) {
            Log.e(TAG, "app " + dir.getName() + " " + MANIFEST_NAME + " is missing.");
        } else {
            // A FileNotFoundException from opening the stream goes to the caller, while a
            // PListException is logged and yields null; the stream is closed in finally.
            FileInputStream in = new FileInputStream(f);
            try {
                // The manifest root must be a dict; any other root type fails this cast.
                PListDict plist = (PListDict) PListParser.parse(in);
                app = new MoffApp(plist);
                app.validate(dir);
            } catch (PListException e) {
                Log.e(TAG, "PListException", e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return app;
    }

    /**
     * Reads a plist array of app dicts from f and appends each app to out. Every app is validated
     * against the same rootDir, and a PListException partway through leaves the apps added before
     * it in out.
     */
    public static void load(File f, File rootDir, List<MoffApp> out) throws FileNotFoundException {
        if (!f.exists()) {
            Log.e(TAG, "app " + f.getAbsolutePath() + " is missing.");
        } else {
            FileInputStream in = new FileInputStream(f);
            try {
                PListArray plistArray = (PListArray) PListParser.parse(in);

                for (int i = 0, len = plistArray.size(); i < len; i++) {
                    PListDict plist = plistArray.getPListDict(i);
                    MoffApp app = new MoffApp(plist);
                    app.validate(rootDir);
                    out.add(app);
                }
            } catch (PListException e) {
                Log.e(TAG, "PListException", e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Like the file loader, but reads the bundled asset list and validates each app against its
     * own folder rootDir/<id>. An app without an id makes new File(rootDir, null) throw
     * NullPointerException.
     */
    public static void loadBuiltIn(AssetManager assets, File rootDir, List<MoffApp> result)
            throws IOException {
        // An IOException from opening the asset reaches the caller; once opened, the stream is
        // closed in finally.
        InputStream in = assets.open(BUILTIN_MANIFEST_PATH);
        try {
            PListArray parse = (PListArray) PListParser.parse(in);
            for (int i = 0, len = parse.size(); i < len; i++) {
                PListDict plist = parse.getPListDict(i);
                MoffApp app = new MoffApp(plist);

                File dir = new File(rootDir, app.id);
                app.validate(dir);
                result.add(app);
            }
        } catch (PListException e) {
            Log.e(TAG, "PListException", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private boolean validate(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            Log.e(TAG, "app " + dir.getAbsolutePath() + " dir images is missing.");
            return false;
        }

        // アイコン(カラー)のチェック
        if (iconFileName != null) {
            File file = FindUtils.findFile(iconFileName, dir, sImageExtensions);
            if (file == null) {
                Log.e(TAG, "app icon " + iconFileName + " is missing.");
                return false;
            }
            iconFilePath = SCHEME + file.getAbsolutePath();
        }

        // アイコン(シルエット)のチェック
        if (silhouetteFileName != null) {
            File file = FindUtils.findFile(silhouetteFileName, dir, sImageExtensions);
            if (file == null) {
                Log.e(TAG, "app silhouette " + silhouetteFileName + " is missing.");
                return false;
            }
            silhouetteFilePath = SCHEME + file.getAbsolutePath();
        }

        // Sub apps look for their files in the same directory as the app, not in a folder of their
        // own.
        for (SubApp subApp: getSubAppList()) {
            if (!subApp.validate(dir)) {
                return false;
            }
        }

        return true;
    }

    /**
     * サブアプリ
     */
    public static class SubApp implements Serializable {
        /** ログ用 */
        private final static String TAG = SubApp.class.getSimpleName();

        /** アプリ */
        public final MoffApp moffApp;

        /** サブアプリID */
        public final String id;

        /** アイコンファイルID */
        final String iconFileName;

        /** BGMファイルID */
        final String bgmFileName;

        public String getIconFilePath() {
            return iconFilePath;
        }

        public String getBgmFilePath() {
            return bgmFilePath;
        }

        /** サウンドリスト */
        public final List<Sound> soundList = new ArrayList<Sound>();

        /** コンテンツリスト */
        public final List<Content> contentList = new ArrayList<Content>();

        private String iconFilePath;

        /**
         * Stays null when the plist has no "bgm" key; MoffAppWithBgm then creates no player.
         */
        private String bgmFilePath;

        public List<Sound> getSoundList() {
            return soundList;
        }

        public List<Content> getContentList() {
            return contentList;
        }

        /**
         * コンストラクタ
         * @param moffApp アプリ
         * @param plist 情報Dict
         * @throws PListException PListエラー
         */
        public SubApp(MoffApp moffApp, PListDict plist) throws PListException {
            // The "id" and "icon" keys are read without has() checks and so are required, while
            // "bgm", "sounds" and "contents" are optional.
            this.moffApp = moffApp;

            // サブアプリID
            id = plist.getString("id");

            // アイコンファイルID
            iconFileName = plist.getString("icon");

            // BGMファイルID
            bgmFileName = plist.has("bgm") ? plist.getString("bgm") : null;

            // サウンドリスト
            {
                if (plist.has("sounds")) {
                    PListArray array = plist.getPListArray("sounds");
                    for (int i = 0, len = array.size(); i < len; i++) {
                        Sound sound = new Sound(array.getPListDict(i));
                        soundList.add(sound);
                    }
                }
            }

            // コンテンツリスト
            {
                if (plist.has("contents")) {
                    PListArray array = plist.getPListArray("contents");
                    for (int i = 0, len = array.size(); i < len; i++) {
                        Content content = new Content(array.getPListDict(i));
                        contentList.add(content);
                    }
                }
            }

        }

        /**
         * Finds the required icon, the optional BGM and every sound in appDir. The first missing
         * file returns false and leaves later entries unresolved.
         */
        public boolean validate(File appDir) {
            if (!appDir.exists() || !appDir.isDirectory()) {
                Log.e(TAG, "subApp " + appDir.getName() + " dir images is missing.");
                return false;
            }

            // アイコンのチェック
            File file = FindUtils.findFile(iconFileName, appDir, sImageExtensions);
            if (file == null) {
                Log.e(TAG, "subApp icon " + iconFileName + " is missing.");
                return false;
            }
            iconFilePath = SCHEME + file.getAbsolutePath();

            if (this.bgmFileName != null) {
                file = FindUtils.findFile(bgmFileName, appDir, sSoundExtensions);
                if (file == null) {
                    Log.e(TAG, "bgm " + bgmFileName + " is missing.");
                    return false;
                }
                bgmFilePath = SCHEME + file.getAbsolutePath();
            }

            // サウンドのチェック
            for (Sound sound : soundList) {
                file = sound.validate(appDir);

                if (file != null) {
                    sound.filePath = file.getAbsolutePath();
                } else {
                    return false;
                }
            }

            return true;
        }

        /**
         * コンテントリスト
         */
        public static class Content implements Serializable {
            /** サウンドID */
            public final String sound;

            /** コンディションリスト */
            public final List<List<Condition>> conditionList = new ArrayList<List<Condition>>();

            /**
             * コンストラクタ
             * @param plist 情報Dict
             * @throws PListException PListエラー
             */
            public Content(PListDict plist) throws PListException {
                // サウンドID
                sound = plist.getString("sound");

                // コンディションリスト
                {
                    // Each inner array is one group of conditions. MoffAppPlayer treats a group as
                    // matched when all of its conditions match, and a content as matched when any
                    // group does, so an empty group always matches.
                    PListArray array_1 = plist.getPListArray("conditions");
                    for (int i = 0, len = array_1.size(); i < len; i++) {
                        List<Condition> conditionList = new ArrayList<Condition>();
                        this.conditionList.add(conditionList);

                        PListArray array_2 = array_1.getPListArray(i);
                        for (int j = 0, len_2 = array_2.size(); j < len_2; j++) {
                            Condition condition = new Condition(array_2.getPListDict(j));
                            conditionList.add(condition);
                        }
                    }
                }
            }

            /**
             * One typed test whose value is kept as the raw string; MoffAppPlayer parses it as an
             * int or a float, depending on the type.
             */
            public static class Condition implements Serializable {

                public enum Type {
                    Other(0),

                    Hand(4), // 0b0000 0100

                    Vertical(8),// 0b0000 1000

                    VerticalMotion(10),// 0b0000 1010

                    Horizontal(12),// 0b0000 1100

                    Magnitude(16),// 0b0001 0000

                    Tone(18),// 0b0001 0010
                    ;

                    public final int shift;

                    private Type(int shift) {
                        this.shift = shift;
                    }
                }

                public final Type type;

                public final String value;

                /**
                 * Matches the plist text to a constant name, ignoring case; for example
                 * "verticalmotion" gives VerticalMotion. Unknown text is logged and becomes Other,
                 * which never matches in MoffAppPlayer.
                 */
                private static Type getType(String type) {
                    Type values[] = Type.values();
                    for (Type t : values) {
                        if (t.name().toLowerCase().equals(type.toLowerCase())) {
                            return t;
                        }
                    }
                    Log.e(TAG, "type " + type + " is not found.");
                    return Type.Other;
                }

                /**
                 * The value is null when the key is absent, and the parse calls in MoffAppPlayer
                 * then throw for any type they test.
                 */
                public Condition(PListDict plist) throws PListException {
                    // 種類
                    type = getType(plist.getString("type"));
                    // 値
                    value = plist.has("value") ? plist.getString("value") : null;
                }

            }
        }

        /**
         * サウンド
         */
        public static class Sound implements Serializable {
            /** サウンドID */
            public final String id;

            /** ファイル名 */
            final String file;

            /**
             * Set by SubApp.validate once the file is found; null before that.
             */
            private String filePath;

            public String getFilePath() {
                return filePath;
            }

            /**
             * コンストラクタ
             * @param plist 情報Dict
             * @throws PListException PListエラー
             */
            public Sound(PListDict plist) throws PListException {
                // サウンドID
                id = plist.getString("id");
                // ファイル名
                file = plist.getString("file");
            }

            /**
             * Logs and returns null when no file with a sound extension is found. It does not
             * store the path itself; the caller does.
             */
            public File validate(File dir) {
                File soundFile = FindUtils.findFile(file, dir, sSoundExtensions);
                if (soundFile == null) {
                    Log.e(TAG, "soundFile " + this.file + " is missing.");
                }
                return soundFile;
            }

        }
    }
}
