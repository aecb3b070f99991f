// Stand-in for the Windows PC client that CallCenter.msi installs (that program can't be had here).
// Speaks the phone's wire format: control connection on port 12330 (RemotePhone), data on 12331
// (RemotePhoneData). Run:  java stubs/PcClient.java HOST PASSWORD NAME COMMAND...
// Commands: dial NUMBER ACCOUNT | answer | end | dtmf CALL DIGIT START | hold CALL | unhold CALL |
// split CALL | disconnect CALL | audio CALL | audiostate CALL VALUE | sms ID ADDRESS ACCOUNT TEXT |
// accounts | calls | wait SECONDS | data: calllog COUNT | btdevices | contact NUMBER |
// details CONTACTID | contacts BAREBONES | smsrecent LIMIT | smsids ID... ; | markread ID... ;
// Every reply and event is printed as one line. Ints, longs and string lengths are little-endian;
// strings go both ways as a char count and UTF-16LE.
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PcClient {
    // Fields: I int, L long, B byte, S string, Y bytes, ?(..) present byte then the group, *(..) count then groups.
    static final String CONTACT = "?(LSSS)";
    static final String EVENT = "LSLSIB?(IS)" + CONTACT;
    static final String ACCOUNTS = "*(IIISSSIBBBB)";
    static final String CALLS = "*(IIIISI)";
    static final Map<Integer, String> NAMES = new HashMap<>();
    static final Map<Integer, String> CONTROL = new HashMap<>();
    static final Map<Integer, String> DATA = new HashMap<>();
    static {
        String[] names = {"hello", "dial", "answer", "end", "dtmf", "hold", "unhold", "split", "disconnect", "audio", "audiostate", "sms", "accounts", "calls"};
        for (int i = 0; i < names.length; i++)
            NAMES.put(i + 1, names[i]);
        String[] events = {"callState", "headset", "callsReplaced", "callsChanged", "newSms", "smsChanged", "smsResult", "accounts", "settings"};
        for (int i = 0; i < events.length; i++)
            NAMES.put(101 + i, events[i]);
        CONTROL.put(1, "BS");
        CONTROL.put(13, ACCOUNTS);
        CONTROL.put(14, CALLS);
        CONTROL.put(101, "ISI");
        CONTROL.put(102, "IS");
        CONTROL.put(103, CALLS);
        CONTROL.put(104, CALLS);
        CONTROL.put(105, EVENT);
        CONTROL.put(106, "*(L)*(L)*(L)");
        CONTROL.put(107, "SSSI");
        CONTROL.put(108, ACCOUNTS);
        CONTROL.put(109, "BB");
        DATA.put(1, "*(LSLLI?(IS)" + CONTACT + ")");
        DATA.put(2, "*(SS)");
        DATA.put(3, CONTACT);
        DATA.put(4, "?(L?(SSSSSSSSS)?(*(SISBB))?(*(SISBB))Y?(*(SISSSSSSSBB))?(*(SISSSSSSSSBB)))");
        DATA.put(5, "*(LSSS)");
        DATA.put(6, "*(?(" + EVENT + "))");
    }
    static final List<String> DATA_COMMANDS = Arrays.asList("calllog", "btdevices", "contact", "details", "contacts", "smsrecent", "smsids", "markread");

    static String host;
    static Socket data;
    static int nextId = 1;
    static final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        host = args[0];
        Socket control = new Socket(host, 12330);
        DataOutputStream out = new DataOutputStream(control.getOutputStream());
        InputStream in = new BufferedInputStream(control.getInputStream());
        Thread reader = new Thread(() -> readControl(in));
        reader.setDaemon(true);
        reader.start();
        send(out, 1, args[2], args[1]);
        Deque<String> cmds = new ArrayDeque<>(Arrays.asList(args).subList(3, args.length));
        while (!cmds.isEmpty()) {
            String cmd = cmds.poll();
            switch (cmd) {
                case "dial":
                    send(out, 2, cmds.poll(), i(cmds.poll()));
                    break;
                case "answer":
                    send(out, 3);
                    break;
                case "end":
                    send(out, 4);
                    break;
                case "dtmf":
                    send(out, 5, i(cmds.poll()), (byte) cmds.poll().charAt(0), (byte) i(cmds.poll()));
                    break;
                case "audiostate":
                    send(out, 11, i(cmds.poll()), i(cmds.poll()));
                    break;
                case "sms":
                    send(out, 12, cmds.poll(), cmds.poll(), i(cmds.poll()), cmds.poll());
                    break;
                case "accounts":
                    send(out, 13);
                    break;
                case "calls":
                    send(out, 14);
                    break;
                case "wait":
                    Thread.sleep(1000L * i(cmds.poll()));
                    break;
                default:
                    int callCommand = Arrays.asList("hold", "unhold", "split", "disconnect", "audio").indexOf(cmd);
                    if (callCommand >= 0)
                        send(out, 6 + callCommand, i(cmds.poll()));
                    else if (DATA_COMMANDS.contains(cmd))
                        requestData(cmd, cmds);
                    else
                        throw new IllegalArgumentException("unknown command " + cmd);
            }
        }
        Thread.sleep(1000);
        control.close();
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    /** Sends a request on the control connection and waits for its reply. */
    static void send(DataOutputStream out, int type, Object... fields) throws Exception {
        int id = nextId++;
        out.write(type);
        write(out, id);
        for (Object f : fields)
            write(out, f);
        out.flush();
        while (true) {
            Integer replied = replies.poll(10, TimeUnit.SECONDS);
            if (replied == null)
                throw new IOException("no reply to " + NAMES.get(type));
            if (replied == id)
                return;
        }
    }

    static void write(DataOutputStream out, Object f) throws IOException {
        if (f instanceof Integer) {
            out.writeInt(Integer.reverseBytes((Integer) f));
        } else if (f instanceof Long) {
            out.writeLong(Long.reverseBytes((Long) f));
        } else if (f instanceof Byte) {
            out.write((Byte) f);
        } else if (f instanceof String) {
            write(out, ((String) f).length());
            out.write(((String) f).getBytes(StandardCharsets.UTF_16LE));
        }
    }

    static void readControl(InputStream in) {
        try {
            while (true) {
                int id = readInt(in);
                int type = readByte(in);
                String fields = read(in, CONTROL.getOrDefault(type, ""));
                System.out.println((id == 0 ? "event " : "reply " + id + " ") + NAMES.get(type) + ":" + fields);
                if (type == 1 && fields.startsWith(" 0"))
                    System.exit(1);
                replies.add(id);
            }
        } catch (IOException e) {
            System.out.println("closed");
            System.exit(0);
        }
    }

    static void requestData(String cmd, Deque<String> cmds) throws IOException {
        if (data == null)
            data = new Socket(host, 12331);
        DataOutputStream out = new DataOutputStream(data.getOutputStream());
        int type = cmd.equals("markread") ? 7 : Math.min(DATA_COMMANDS.indexOf(cmd) + 1, 6);
        out.write(type);
        write(out, nextId++);
        switch (cmd) {
            case "calllog":
            case "smsrecent":
                if (cmd.equals("smsrecent"))
                    out.write(0);
                write(out, i(cmds.poll()));
                break;
            case "contact":
                write(out, cmds.poll());
                break;
            case "details":
                write(out, Long.parseLong(cmds.poll()));
                break;
            case "contacts":
                out.write(i(cmds.poll()));
                break;
            case "smsids":
            case "markread":
                if (cmd.equals("smsids"))
                    out.write(1);
                List<Long> ids = new ArrayList<>();
                for (String s = cmds.poll(); s != null && !s.equals(";"); s = cmds.poll())
                    ids.add(Long.parseLong(s));
                write(out, ids.size());
                for (long id : ids)
                    write(out, id);
                break;
        }
        out.flush();
        InputStream in = data.getInputStream();
        int id = readInt(in);
        int replyType = readByte(in);
        System.out.println("data " + id + " " + cmd + ":" + read(in, DATA.getOrDefault(replyType, "")));
    }

    /** Reads the fields that format names and returns them as text. */
    static String read(InputStream in, String format) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p < format.length(); p++) {
            char c = format.charAt(p);
            if (c == '?' || c == '*') {
                int end = closing(format, p + 1);
                String group = format.substring(p + 2, end);
                int n = c == '?' ? readByte(in) : readInt(in);
                if (c == '?' && n == 0)
                    sb.append(" -");
                for (int k = 0; k < n; k++)
                    sb.append(" [").append(read(in, group).trim()).append("]");
                if (c == '*' && n == 0)
                    sb.append(" []");
                p = end;
            } else if (c == 'I') {
                sb.append(' ').append(readInt(in));
            } else if (c == 'L') {
                sb.append(' ').append((readInt(in) & 0xffffffffL) | ((long) readInt(in) << 32));
            } else if (c == 'B') {
                sb.append(' ').append(readByte(in));
            } else if (c == 'S') {
                int n = readInt(in);
                if (n < 0) {
                    sb.append(" null");
                    continue;
                }
                char[] chars = new char[n];
                for (int k = 0; k < n; k++)
                    chars[k] = (char) (readByte(in) | (readByte(in) << 8));
                sb.append(" \"").append(chars).append('"');
            } else if (c == 'Y') {
                int n = readInt(in);
                for (int k = 0; k < n; k++)
                    readByte(in);
                sb.append(" <").append(Math.max(n, 0)).append(" bytes>");
            }
        }
        return sb.toString();
    }

    static int closing(String format, int open) {
        int depth = 0;
        for (int p = open; ; p++) {
            if (format.charAt(p) == '(')
                depth++;
            if (format.charAt(p) == ')' && --depth == 0)
                return p;
        }
    }

    static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    static int readInt(InputStream in) throws IOException {
        return readByte(in) | readByte(in) << 8 | readByte(in) << 16 | readByte(in) << 24;
    }
}
