/*
 * Reads and writes whole files through memory-mapped channels, retrying up to tries times and
 * logging each failed attempt. A null or false result means every attempt failed; a tries of zero
 * or less makes no attempt at all.
 */
package com.tencent.tbs.common.baseinfo;

import com.tencent.common.utils.LogUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads and writes whole files through mapped buffers, trying each up to the given number of
 * times.
 */
public class NioFileUtils {
    private static final NioFileUtils instance = new NioFileUtils();

    public static NioFileUtils getInstance() {
        return instance;
    }

    public byte[] readWithMappedByteBuffer(File file, int tries) {
        // A missing path or a directory returns null at once, without using up any tries.
        for (int i = 0; i < tries && file.isFile(); i++) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                FileChannel channel = randomAccessFile.getChannel();
                // A file over Integer.MAX_VALUE bytes makes map throw, which counts as one failed
                // try.
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                // The mapped bytes are copied into a new array, so the caller gets an ordinary
                // array separate from the mapping.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            } catch (Exception e) {
                LogUtils.d("NioFileUtils", "read " + file + " failed: " + e);
            }
        }
        return null;
    }

    public boolean writeWithMappedByteBuffer(File file, byte[] bytes, int tries) {
        for (int i = 0; i < tries; i++) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                FileChannel channel = randomAccessFile.getChannel();
                // Truncating first drops old content beyond the new length; for example, 100 old
                // bytes overwritten with 48 leave a 48-byte file.
                channel.truncate(0);
                // Mapping past the end grows the file to bytes.length; a null array throws and
                // counts as a failed try.
                channel.map(FileChannel.MapMode.READ_WRITE, 0, bytes.length).put(bytes);
                return true;
            } catch (Exception e) {
                LogUtils.d("NioFileUtils", "write " + file + " failed: " + e);
            }
        }
        return false;
    }
}
