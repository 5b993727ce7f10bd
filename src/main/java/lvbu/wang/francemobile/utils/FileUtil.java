/*
 * Reads a whole file under a given directory into memory in one call.
 */
package lvbu.wang.francemobile.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读取工具
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 读出 dir 下 fileName 的全部字节，读不到时返回 null
     */
    public static byte[] getFileToByte(File dir, String fileName) {
        try {
            // A missing or unreadable file raises an IOException, which is printed and turned into
            // null, so callers must check the result.
            return Files.readAllBytes(new File(dir, fileName).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
