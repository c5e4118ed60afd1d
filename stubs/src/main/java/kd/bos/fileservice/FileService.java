/* Stand-in for the platform's file service: files kept in memory by path. */
package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Trace;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps a file and gives its path. */
    public String upload(String name, byte[] content) {
        String path = "/attachment/" + java.util.UUID.randomUUID() + "/" + name;
        files.put(path, content);
        return path;
    }

    public java.io.InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new java.io.ByteArrayInputStream(content);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        if (files.remove(path) != null) {
            Trace.say("file deleted " + path);
        }
    }
}
