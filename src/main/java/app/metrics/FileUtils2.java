/*
 * Checks whether SDK text files exist, and reads or writes them. A path that starts with the asset
 * URI prefix is served from the app's bundled assets, and any other path comes from the file
 * system. existsAnywhere and readFileContent both branch on that prefix before they call the asset
 * helper or the file helper, and the read helpers return null rather than throwing on failure.
 * writeSdkFile pairs with getSdkFilePath, so callers store data at one fixed file under the app's
 * internal files directory.
 */
package app.metrics;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * SDK文件操作类，封装一系列与SDK相关的文件操作。
 */
public class FileUtils2 {

    /**
     * 判断添加了"file:///android_asset/"统一资源标识的路径对应的文件是否存在。
     *
     * @param context  上下文
     * @param filePath 添加了"file:///android_asset/"统一资源标识的文件路径
     * @return true:文件存在  false:文件不存在
     */
    public static boolean existsInAssets(Context context, String filePath) {
        if (FileUtils2.isAssetPath(filePath)) {
            // The path below the assets root is opened, as readFileContent does, so
            // ".../android_asset/dir/a.txt" checks "dir/a.txt".
            String fileName = filePath.replace("file:///android_asset/", "");
            try {
                // Opening and then closing the stream is the existence test; a missing asset
                // throws, the exception is printed, and the method ends in false.
                InputStream inputStream = context.getAssets().open(fileName);
                if (inputStream != null) {
                    inputStream.close();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 判断文件是否存在且可读
     */
    public static boolean canReadFile(File file) {
        if (file.exists() && file.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * 判断SDK文件路径的文件是否存在(可能是在assets目录下，也可能在sd卡下)。
     *
     * @param context  上下文:必须的
     * @param filePath 指定的SDK文件地址。
     * @return true:文件存在  false:文件不存在。
     */
    public static boolean existsAnywhere(Context context, String filePath) {
        if (existsInAssets(context, filePath)) {
            return true;
        }

        // An asset path that is not found in assets is next tried as a plain File of the same
        // string; a null path throws NullPointerException here from the File constructor.
        if (!canReadFile(new File(filePath))) {
            return false;
        }

        return true;
    }

    /**
     * 同步方式读取文件内容
     *
     * @param context  上下文
     * @param filePath 待读取的文件地址，必须带具体的地址，如："dir/file"
     * @return 文件内容。
     */
    public static String readFileContent(Context context, String filePath) {
        String content = null;
        try {

            // A null filePath takes the file branch, where new File(null) throws
            // NullPointerException; the catch turns that into a null result, as both helpers
            // already do for their own failures.
            boolean isAssetPath = (filePath != null) && filePath.startsWith("file:///android_asset/");
            if (isAssetPath) {
                String fileName = filePath.replace("file:///android_asset/", "");
                content = FileUtils2.readAssetText(context, fileName);
            } else {
                File file = new File(filePath);
                content = FileUtils2.readFileText(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Qlog.e("同步读取文件数据异常：" + e.getLocalizedMessage());
        }
        return content;
    }

    /**
     * 获取默认的SDK文件地址
     */
    public static String getSdkFilePath(Context context) {
        // The same path that writeSdkFile writes to, inside the app's internal files directory.
        return context.getFilesDir() + "/qnSDK/sdk.txt";
    }


    /**
     * 读取assets目录下具体的文件数据。
     */
    public static String readAssetText(Context context, String filePath) {
        String report = null;
        try {
            InputStream in = context.getAssets().open(filePath);
            InputStreamReader streamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder builder = new StringBuilder();
            String line = "";
            // readLine drops line terminators and nothing is put between lines, so an asset
            // holding a\nb comes back as ab.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            streamReader.close();
            report = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Qlog.e("读取assets目录下文件数据异常:" + e.getLocalizedMessage());
        }
        return report;
    }

    /**
     * 读取指定地址的文件数据。
     */
    public static String readFileText(File file) {
        String report = null;
        try {
            // A missing or unreadable file returns null without an exception; lines are joined the
            // same way as in readAssetText.
            if (file.exists() && file.canRead()) {

                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                report = builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Qlog.e("读取指定地址的文件数据异常:" + e.getLocalizedMessage());
        }
        return report;
    }

    /**
     * 判断文件地址是否属于assets目录下文件
     */
    public static boolean isAssetPath(String filePath) {
        return (filePath != null) && filePath.startsWith("file:///android_asset/");
    }

    /**
     * 同步写入文件数据
     *
     * @return true:写入成功  false:写入失败。
     */
    public static boolean writeFile(String data, String filePath) {
        File file = new File(filePath);
        try {
            // Parent directories are created first; a bare name with no parent makes getParent()
            // return null, which throws and ends in false.
            if (!file.exists()) {
                new File(file.getParent()).mkdirs();
                file.createNewFile();
            }

            // FileOutputStream truncates, so old content is replaced rather than appended;
            // getBytes uses the platform default charset.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data.getBytes());
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Qlog.e("写数据到指定的文件异常:" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * 将sdk数据保存在固定的文件中("/qnSDK/sdk.txt"),建议使用。
     */
    public static boolean writeSdkFile(Context context, String data) {
        String filePath = FileUtils2.getSdkFilePath(context);
        return FileUtils2.writeFile(data, filePath);
    }
}
