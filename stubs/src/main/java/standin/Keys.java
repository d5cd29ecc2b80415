// Stand-in for the vendor's remote-support server: the keys it knows, hands out and registers, kept in its folder.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rss.sc.RssKey;

class Keys {
    static final String SC = "sc", REGISTRATION = "registration", GATEWAY = "gateway";

    /** One key the server knows. */
    public static class Entry {
        public String key;                                  // lower case, version one form
        public String kind;                                 // SC (quick-connect, application), REGISTRATION or GATEWAY
        public boolean registered;
        public String rkBlob;                               // public half of the registration (.rk) key
        public List<String> connectBlobs = new ArrayList<>(); // registered connect public keys
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final ObjectMapper mapper = new ObjectMapper();
    private final File file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    Keys(File file) throws IOException {
        this.file = file;
        if (file.isFile()) {
            for (Entry e : mapper.readValue(file, new TypeReference<List<Entry>>() { })) {
                entries.put(e.key, e);
            }
        }
    }

    synchronized Entry get(String key) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        String k = key.trim().toLowerCase();
        Entry e = entries.get(k);
        if (e == null && k.matches("[0-9a-f]{10,}")) {
            RssKey rssKey = new RssKey(k);
            if (rssKey.parse()) {
                e = entries.get(rssKey.getVersionOneRssKey());
            }
        }
        return e;
    }

    /** Adds a key (made up from the flags when none is given); answers the full key and, for a registration, the .rk private key. */
    synchronized Map<String, Object> add(String kind, String key, int flags, int securePort, String hostname, String keywords) {
        if (!SC.equals(kind) && !REGISTRATION.equals(kind) && !GATEWAY.equals(kind)) {
            throw new IllegalArgumentException("kind must be sc, registration or gateway");
        }
        if (key == null || key.trim().isEmpty()) {
            key = newKey(SC.equals(kind) ? flags : flags | 16, securePort, hostname, keywords);
        }
        key = key.trim().toLowerCase();
        RssKey rssKey = new RssKey(key);
        Entry e = new Entry();
        e.key = rssKey.parse() ? rssKey.getVersionOneRssKey() : key;
        e.kind = kind;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("key", key);
        answer.put("kind", kind);
        if (!SC.equals(kind)) {
            String[] pair = newKeyPair();
            e.rkBlob = pair[1];
            answer.put("rk", pair[0]);
        }
        entries.put(e.key, e);
        save();
        return answer;
    }

    synchronized void register(Entry e, String publicKey) {
        e.registered = true;
        e.connectBlobs.add(blob(publicKey));
        save();
    }

    synchronized void unregister(Entry e) {
        e.registered = false;
        e.connectBlobs.clear();
        save();
    }

    /** The key whose registration (.rk) key, or registered connect key when connectKey is set, is this blob. */
    synchronized Entry byBlob(String blob, boolean connectKey) {
        for (Entry e : entries.values()) {
            if (connectKey ? e.connectBlobs.contains(blob) : blob.equals(e.rkBlob)) {
                return e;
            }
        }
        return null;
    }

    private void save() {
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, new ArrayList<>(entries.values()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The base64 blob of a public key written as "type blob [comment]" or as the bare blob. */
    static String blob(String publicKey) {
        String[] parts = publicKey.trim().split("\\s+");
        return parts.length > 1 ? parts[1] : parts[0];
    }

    /** A new RSA key pair: its private key (PEM, as JSch reads it) and its public blob. */
    static String[] newKeyPair() {
        try {
            KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pair.writePrivateKey(out);
            String blob = Base64.getEncoder().encodeToString(pair.getPublicKeyBlob());
            pair.dispose();
            return new String[] { out.toString(StandardCharsets.UTF_8), blob };
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A key laid out as RssKey parses it: version, id, flags, [secure port], modifier, [hex of "hostname TAB keywords"]. */
    private static String newKey(int flags, int securePort, String hostname, String keywords) {
        flags &= ~0x06;
        if (securePort > 0 && securePort != 22) {
            flags |= 1;
        }
        if (hostname != null) {
            flags |= 0x40;
        }
        StringBuilder sb = new StringBuilder("01").append(String.format("%04x%02x", RANDOM.nextInt(0x10000), flags));
        if ((flags & 1) != 0) {
            sb.append(String.format("%04x", securePort));
        }
        if ((flags & 8) == 0) {
            sb.append(String.format("%02x", RANDOM.nextInt(0x100)));
        }
        if (hostname != null) {
            for (byte b : (hostname + "\t" + (keywords == null || keywords.isEmpty() ? "standin" : keywords)).getBytes(StandardCharsets.UTF_8)) {
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }
}
