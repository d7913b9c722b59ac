/*
 * Random-access reads of a local file through one read-only RandomAccessFile, with the length
 * captured once at open, the file's own name, and a MIME type that defaults to
 * application/octet-stream.
 */
package com.lanrevan.app.stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** 对一个已保存到本地文件的随机读取。 */
public final class FileStreamSource implements StreamSource {
    private final RandomAccessFile file;
    private final String name;
    private final String mime;
    private final long length;

    public FileStreamSource(File source, String declaredMime) throws IOException {
        file = new RandomAccessFile(source, "r");
        // The length is fixed here, so bytes appended to the file afterwards are never served.
        length = file.length();
        name = source.getName();
        mime = declaredMime == null || declaredMime.length() == 0
                ? "application/octet-stream" : declaredMime;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public synchronized int read(long offset, byte[] target, int targetOffset, int requested) throws IOException {
        if (offset < 0L || offset >= length || requested <= 0) {
            return -1;
        }
        // seek and read share the file pointer, hence the synchronized method; the read is clamped
        // to the bytes left before the recorded length.
        file.seek(offset);
        return file.read(target, targetOffset,
                (int) Math.min(requested, length - offset));
    }

    @Override
    public String fileName() {
        return name;
    }

    @Override
    public String mimeType() {
        return mime;
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
