package stubs;

/*
 * UniversityServer: a small stand-in for the university's server, which cannot be reached here.
 * The app's runs and tests talk to it instead. It holds all its data in memory, seeded when it
 * starts (one university, two students, today's lectures timed around the start clock with their
 * beacons and auth codes, an NFC tag, notices, a Q&A article with a reply tree, pop quizzes and
 * push preferences), and does the real work on every call: tokens issued at registration and
 * checked everywhere, attendance states computed from the clock and each lecture's minutes,
 * replies kept as a tree, notices marked read, login auth codes issued with a 3-minute life.
 *
 * University paths: POST {universityUrl}/sacApp2/<name>.do with form parameters, JSON answers.
 * Also the time server: GET /api/ucheck/date/get.do (any host; the app reaches it through an
 * HTTP proxy pointed here, so the request line may carry an absolute URI).
 *
 * Run alone:  java stubs/UniversityServer.java [port]      (default 8080)
 * From tests: UniversityServer s = UniversityServer.start(0); ... s.universityUrl() ... s.stop();
 *
 * Standard JDK only, Java 8 language level.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UniversityServer {

    // ---- Seeded values that tests may need -----------------------------------------------------

    public static final String UNIVERSITY_CODE = "SAMPLE";

    public static final String STUDENT1_ID = "20190001";
    public static final String STUDENT1_PASSWORD = "pass1234";
    public static final String STUDENT1_NAME = "홍길동";
    public static final String STUDENT2_ID = "20190002";
    public static final String STUDENT2_PASSWORD = "pass5678";
    public static final String STUDENT2_NAME = "김철수";

    /** Every seeded lecture has this class number and week. */
    public static final int CLASS_NO = 1;
    public static final int CURRENT_WEEK = 3;

    /** L1: started 5 minutes before the server started, ends 45 minutes after; no end check. */
    public static final int LECTURE_NOW = 1001;
    public static final String LECTURE_NOW_NAME = "자료구조";
    public static final String LECTURE_NOW_ROOM_CD = "R101";
    public static final String LECTURE_NOW_BEACON_MAC = "AA:BB:CC:DD:EE:01";
    public static final String LECTURE_NOW_BEACON_NAME = "BEACON01";
    /** L2: same time window as L1, end check on, end window open from the start (out_smin 120). */
    public static final int LECTURE_NOW_OUT_CHECK = 1002;
    public static final String LECTURE_NOW_OUT_CHECK_NAME = "운영체제";
    public static final String LECTURE_NOW_OUT_CHECK_BEACON_MAC = "AA:BB:CC:DD:EE:02";
    public static final String LECTURE_NOW_OUT_CHECK_BEACON_NAME = "BEACON02";
    /** L3: ended 3 hours before the server started (clamped to today), outside every window. */
    public static final int LECTURE_PAST = 1003;
    public static final String LECTURE_PAST_NAME = "컴퓨터구조";
    public static final String LECTURE_PAST_BEACON_MAC = "AA:BB:CC:DD:EE:03";
    public static final String LECTURE_PAST_BEACON_NAME = "BEACON03";
    /** L4: a rest period (lecture_type 3) after L1. */
    public static final int LECTURE_REST = 1004;
    public static final String LECTURE_REST_NAME = "휴식";
    public static final String LECTURE_REST_BEACON_MAC = "AA:BB:CC:DD:EE:04";
    public static final String LECTURE_REST_BEACON_NAME = "BEACON04";
    /** L5: tomorrow 09:00-10:30. */
    public static final int LECTURE_TOMORROW = 1005;
    public static final String LECTURE_TOMORROW_NAME = "알고리즘";
    public static final String LECTURE_TOMORROW_BEACON_MAC = "AA:BB:CC:DD:EE:05";
    public static final String LECTURE_TOMORROW_BEACON_NAME = "BEACON05";
    public static final int LECTURE_TYPE_REST = 3;

    /** The NFC tag of room R101 (where LECTURE_NOW is held). */
    public static final String NFC_TAG_MAC = "04:A2:B3:C4:D5:E6:80";
    public static final String NFC_TAG_TEXT = "R101";
    public static final String NFC_ROOM_CD = "R101";

    /** Notices: 1 is read by both students, 2 and 3 are unread; 3 has a file. */
    public static final int NOTICE_READ_NO = 1;
    public static final int NOTICE_UNREAD_NO = 2;
    public static final int NOTICE_WITH_FILE_NO = 3;

    /** The Q&A article and its replies: 1 (top) > 2 (child) > 3 (grandchild), and 4 (top). */
    public static final int QNA_BBS_NO = 1;
    public static final int REPLY_TOP = 1;
    public static final int REPLY_CHILD = 2;
    public static final int REPLY_GRANDCHILD = 3;
    /** The only seeded reply written by STUDENT1 (top level); the others are STUDENT2's. */
    public static final int REPLY_TOP_OF_STUDENT1 = 4;

    /** The ten push switches, in display order. All start "Y" except PREF_DEFAULT_OFF. */
    public static final List<String> PREF_KEYS = Collections.unmodifiableList(Arrays.asList(
            "push_attend_yn", "push_middle_yn", "push_leave_yn", "push_auth_yn", "push_notify_yn",
            "push_supplement_yn", "push_objection_yn", "push_change_plan_yn", "push_caution_yn",
            "push_etc_yn"));
    public static final String PREF_DEFAULT_OFF = "push_etc_yn";

    /** Login auth codes from authCode.do live this long. */
    public static final int LOGIN_AUTH_CODE_MINUTES = 3;

    // ---- Answer keys ---------------------------------------------------------------------------

    static final String TOKEN_INVALID = "error.api.tokeninvalid";
    static final String LOGIN_FAILED = "error.api.login_failed";
    static final String AUTH_CODE_INCORRECT = "error.api.auth_code_incorrect";
    static final String AUTH_CODE_TIMEOUT = "error.api.auth_code_timeout";
    static final String NO_GENERATED_AUTH_CODE = "error.api.no_generated_auth_code";
    static final String NOT_ATTEND_TIME = "error.api.not_attend_time";
    static final String INVALID_PARAM = "error.api.invalid_param";
    static final String NO_DATA = "error.api.no_data";
    static final String NOT_OWNER = "error.api.not_owner";
    static final String SUCCESS_ATTEND = "success.attend";

    static final String API_PREFIX = "/app/sacApp2/";
    static final String TIME_PATH = "/api/ucheck/date/get.do";

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter DASHED_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HH_MM_SS = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ---- The stored state ----------------------------------------------------------------------

    static final class Student {
        final String id, password, name;
        final Map<String, String> prefs = new LinkedHashMap<String, String>();
        String mobileAddr = "";

        Student(String id, String password, String name) {
            this.id = id;
            this.password = password;
            this.name = name;
            for (String key : PREF_KEYS) prefs.put(key, key.equals(PREF_DEFAULT_OFF) ? "N" : "Y");
        }

        /** The student's number: this university uses the student id for it. */
        String no() {
            return id;
        }
    }

    static final class Lecture {
        int no, classNo, week, type;
        String name, roomCd, roomNm, attendUseYn, apType = "B", outCheckYn, authCode;
        LocalDate date;
        LocalTime start, end;
        int attendSmin = 10, attendEmin = 10, laterMin = 10, outSmin = 10, outEmin = 10;
        List<String> beaconNames = new ArrayList<String>(), beaconMacs = new ArrayList<String>();

        LocalDateTime startAt() {
            return LocalDateTime.of(date, start);
        }

        LocalDateTime endAt() {
            return LocalDateTime.of(date, end);
        }
    }

    /** One attendance result of a student for one column (1 start, 2 middle, 3 end). */
    static final class AttendRecord {
        final int state;
        final LocalDateTime time;
        final String memo;

        AttendRecord(int state, LocalDateTime time, String memo) {
            this.state = state;
            this.time = time;
            this.memo = memo;
        }
    }

    static final class NfcTag {
        final String mac, text, roomCd;

        NfcTag(String mac, String text, String roomCd) {
            this.mac = mac;
            this.text = text;
            this.roomCd = roomCd;
        }
    }

    static final class Notice {
        int no;
        String type, title, fileYn, contents;
        LocalDate date;
        final Set<String> readBy = new HashSet<String>();
    }

    static final class Reply {
        int no, parentNo, depth;
        String writerNo, writerName, contents;
        LocalDateTime date;
        boolean deleted;
    }

    static final class Article {
        int no;
        String type, title, contents, writerNo, writerName, noticeYn = "N";
        LocalDateTime date;
        final List<Reply> replies = new ArrayList<Reply>();
        int lastReplyNo;
    }

    static final class PopQuiz {
        final String studentId;
        final int lectureNo, classNo;
        final LocalDateTime time;
        final String memo;

        PopQuiz(String studentId, int lectureNo, int classNo, LocalDateTime time, String memo) {
            this.studentId = studentId;
            this.lectureNo = lectureNo;
            this.classNo = classNo;
            this.time = time;
            this.memo = memo;
        }
    }

    static final class LoginCode {
        final String code;
        final LocalDateTime expires;

        LoginCode(String code, LocalDateTime expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private final Map<String, Student> students = new LinkedHashMap<String, Student>();
    private final Map<String, Student> tokens = new HashMap<String, Student>();
    private final Map<Integer, Lecture> lectures = new TreeMap<Integer, Lecture>();
    private final Map<String, AttendRecord> attendance = new HashMap<String, AttendRecord>();
    private final List<NfcTag> nfcTags = new ArrayList<NfcTag>();
    private final Map<Integer, Notice> notices = new TreeMap<Integer, Notice>();
    private final Map<Integer, Article> articles = new TreeMap<Integer, Article>();
    private final List<PopQuiz> popQuizzes = new ArrayList<PopQuiz>();
    private final Map<String, LoginCode> loginCodes = new HashMap<String, LoginCode>();
    private String lastIssuedAuthCode;
    private int lastArticleNo;

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private UniversityServer() {
    }

    // ---- Public API ----------------------------------------------------------------------------

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        UniversityServer s = start(port);
        System.out.println("UniversityServer listening on " + s.universityUrl());
        s.printSeed();
    }

    /**
     * Sets this JVM's default time zone to the one where it is now midday (12:00-12:59), so that
     * the lectures seeded around the clock, and the app's windows for them, stay inside one day
     * at any hour. Runs and tests call it before the app and this server read the clock.
     */
    public static void useMiddayTimeZone() {
        int utcHour = LocalDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
    }

    /** Seeds the data from the current clock and listens on 127.0.0.1:port (0 = any free port). */
    public static UniversityServer start(int port) {
        UniversityServer s = new UniversityServer();
        s.seed(LocalDateTime.now().withSecond(0).withNano(0));
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        final UniversityServer self = s;
        s.server.createContext("/", exchange -> self.handle(exchange));
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String universityUrl() {
        return "http://127.0.0.1:" + port() + "/app";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last login auth code issued by authCode.do, or null. */
    public synchronized String lastIssuedAuthCode() {
        return lastIssuedAuthCode;
    }

    /** The attendance auth code of a lecture, or null for an unknown lecture. */
    public synchronized String lectureAuthCode(int lectureNo) {
        Lecture l = lectures.get(lectureNo);
        return l == null ? null : l.authCode;
    }

    public synchronized void clearNotices() {
        notices.clear();
    }

    public synchronized void clearLectures() {
        lectures.clear();
    }

    // ---- Seed ----------------------------------------------------------------------------------

    private void seed(LocalDateTime now) {
        Random seeded = new Random(20190001L);
        addStudent(STUDENT1_ID, STUDENT1_PASSWORD, STUDENT1_NAME);
        addStudent(STUDENT2_ID, STUDENT2_PASSWORD, STUDENT2_NAME);

        LocalDate today = now.toLocalDate();
        Lecture l1 = addLecture(LECTURE_NOW, LECTURE_NOW_NAME, "R101", "공학관 101호", today,
                clamp(now.minusMinutes(5), today), clamp(now.plusMinutes(45), today),
                LECTURE_NOW_BEACON_NAME, LECTURE_NOW_BEACON_MAC, seeded);
        l1.outCheckYn = "N";
        Lecture l2 = addLecture(LECTURE_NOW_OUT_CHECK, LECTURE_NOW_OUT_CHECK_NAME, "R102", "공학관 102호", today,
                clamp(now.minusMinutes(5), today), clamp(now.plusMinutes(45), today),
                LECTURE_NOW_OUT_CHECK_BEACON_NAME, LECTURE_NOW_OUT_CHECK_BEACON_MAC, seeded);
        l2.outSmin = 120;
        addLecture(LECTURE_PAST, LECTURE_PAST_NAME, "R103", "공학관 103호", today,
                clamp(now.minusHours(4), today), clamp(now.minusHours(3), today),
                LECTURE_PAST_BEACON_NAME, LECTURE_PAST_BEACON_MAC, seeded);
        Lecture l4 = addLecture(LECTURE_REST, LECTURE_REST_NAME, "R101", "공학관 101호", today,
                clamp(now.plusMinutes(45), today), clamp(now.plusMinutes(55), today),
                LECTURE_REST_BEACON_NAME, LECTURE_REST_BEACON_MAC, seeded);
        l4.type = LECTURE_TYPE_REST;
        l4.attendUseYn = "N";
        l4.outCheckYn = "N";
        addLecture(LECTURE_TOMORROW, LECTURE_TOMORROW_NAME, "R104", "공학관 104호", today.plusDays(1),
                LocalTime.of(9, 0), LocalTime.of(10, 30),
                LECTURE_TOMORROW_BEACON_NAME, LECTURE_TOMORROW_BEACON_MAC, seeded);

        nfcTags.add(new NfcTag(NFC_TAG_MAC, NFC_TAG_TEXT, NFC_ROOM_CD));

        addNotice(NOTICE_READ_NO, "학사", "2학기 수강신청 안내", "N", today.minusDays(10),
                "2학기 수강신청은 학과 사무실 공지를 확인하세요.", true);
        addNotice(NOTICE_UNREAD_NO, "일반", "전자출결 시스템 점검 안내", "N", today.minusDays(5),
                "토요일 02:00부터 04:00까지 전자출결 시스템을 점검합니다.", false);
        addNotice(NOTICE_WITH_FILE_NO, "학사", "중간고사 일정 안내", "Y", today.minusDays(1),
                "중간고사 일정표를 첨부 파일로 확인하세요.", false);

        Article a = new Article();
        a.no = ++lastArticleNo;
        a.type = "qna";
        a.title = "출석 인정 기준 문의";
        a.contents = "지각 처리 기준 시간이 궁금합니다.";
        a.writerNo = STUDENT1_ID;
        a.writerName = STUDENT1_NAME;
        a.date = now.minusDays(2);
        articles.put(a.no, a);
        Student s1 = students.get(STUDENT1_ID), s2 = students.get(STUDENT2_ID);
        addReply(a, 0, s2, "수업 시작 후 10분까지 출석으로 인정됩니다.", now.minusDays(1).withHour(9));
        addReply(a, REPLY_TOP, s2, "10분이 지나면 지각입니다.", now.minusDays(1).withHour(10));
        addReply(a, REPLY_CHILD, s2, "결석은 수업 종료 후 처리됩니다.", now.minusDays(1).withHour(11));
        addReply(a, 0, s1, "답변 감사합니다.", now.minusDays(1).withHour(12));

        for (Student s : students.values()) {
            for (Lecture l : lectures.values()) {
                LocalDateTime first = l.startAt().plusMinutes(10).withSecond(15);
                popQuizzes.add(new PopQuiz(s.id, l.no, l.classNo, first, l.name + " 1번 문제 답: 3"));
                popQuizzes.add(new PopQuiz(s.id, l.no, l.classNo, first.plusMinutes(15).plusSeconds(20),
                        l.name + " 2번 문제 답: 스택"));
            }
        }
    }

    /** Keeps a seeded time on today: earlier days become 00:00, later days 23:59. */
    private static LocalTime clamp(LocalDateTime t, LocalDate today) {
        if (t.toLocalDate().isBefore(today)) return LocalTime.of(0, 0);
        if (t.toLocalDate().isAfter(today)) return LocalTime.of(23, 59);
        return t.toLocalTime().withSecond(0).withNano(0);
    }

    private void addStudent(String id, String password, String name) {
        students.put(id, new Student(id, password, name));
    }

    private Lecture addLecture(int no, String name, String roomCd, String roomNm, LocalDate date,
                               LocalTime start, LocalTime end, String beaconName, String beaconMac, Random seeded) {
        Lecture l = new Lecture();
        l.no = no;
        l.classNo = CLASS_NO;
        l.week = CURRENT_WEEK;
        l.type = 1;
        l.name = name;
        l.roomCd = roomCd;
        l.roomNm = roomNm;
        l.date = date;
        l.start = start;
        l.end = end;
        l.attendUseYn = "Y";
        l.outCheckYn = "Y";
        l.beaconNames.add(beaconName);
        l.beaconMacs.add(beaconMac);
        l.authCode = String.format("%06d", seeded.nextInt(1000000));
        lectures.put(no, l);
        return l;
    }

    private void addNotice(int no, String type, String title, String fileYn, LocalDate date, String contents,
                           boolean readByAll) {
        Notice n = new Notice();
        n.no = no;
        n.type = type;
        n.title = title;
        n.fileYn = fileYn;
        n.date = date;
        n.contents = contents;
        if (readByAll) n.readBy.addAll(students.keySet());
        notices.put(no, n);
    }

    private Reply addReply(Article a, int parentNo, Student writer, String contents, LocalDateTime date) {
        Reply r = new Reply();
        r.no = ++a.lastReplyNo;
        r.parentNo = parentNo;
        Reply parent = findReply(a, parentNo);
        r.depth = parent == null ? 0 : parent.depth + 1;
        r.writerNo = writer.no();
        r.writerName = writer.name;
        r.contents = contents;
        r.date = date;
        a.replies.add(r);
        return r;
    }

    private void printSeed() {
        for (Student s : students.values()) {
            System.out.println("student " + s.id + " / " + s.password + " " + s.name);
        }
        for (Lecture l : lectures.values()) {
            System.out.println("lecture " + l.no + " " + l.name + " " + l.date.format(DAY) + " "
                    + l.start.format(HH_MM) + "-" + l.end.format(HH_MM) + " room " + l.roomCd
                    + " beacon " + join(l.beaconMacs) + "/" + join(l.beaconNames) + " auth code " + l.authCode);
        }
        for (NfcTag t : nfcTags) {
            System.out.println("nfc tag " + t.mac + " \"" + t.text + "\" room " + t.roomCd);
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            Map<String, Object> answer;
            if (TIME_PATH.equals(path)) {
                answer = ok(LocalDateTime.now().format(STAMP));
            } else if (path != null && path.startsWith(API_PREFIX)) {
                Map<String, String> params = readParams(exchange);
                synchronized (this) {
                    answer = dispatch(path.substring(API_PREFIX.length()), params);
                }
                if (answer == null) {
                    status = 404;
                    answer = fail(INVALID_PARAM);
                }
            } else {
                status = 404;
                answer = fail(INVALID_PARAM);
            }
            send(exchange, status, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, fail(INVALID_PARAM));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        parseForm(new String(buffer.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Answers one university call, or null for an unknown path. Runs under the server's lock. */
    private Map<String, Object> dispatch(String name, Map<String, String> p) {
        if (name.equals("registStud.do")) return registStud(p);
        Student s = tokens.get(text(p, "token"));
        boolean known = Arrays.asList("refreshToken.do", "lectureList.do", "attendCheck.do", "nfcAttendCheck.do",
                "authCode.do", "notifyList.do", "notifyContents.do", "popquizList.do", "popquizSave.do",
                "viewUserPref.do", "saveUserPref.do", "qnaWrite.do", "qnaContents.do", "qnaWriteReply.do",
                "qnaModifyReply.do", "qnaRemoveReply.do").contains(name);
        if (!known) return null;
        if (s == null) return name.equals("authCode.do") ? failCode(TOKEN_INVALID) : fail(TOKEN_INVALID);
        switch (name) {
            case "refreshToken.do": return ok(userValue(s, text(p, "token")));
            case "lectureList.do": return lectureList(s);
            case "attendCheck.do": return attendCheck(s, p);
            case "nfcAttendCheck.do": return nfcAttendCheck(s, p);
            case "authCode.do": return authCode(s, p);
            case "notifyList.do": return notifyList(s);
            case "notifyContents.do": return notifyContents(s, p);
            case "popquizList.do": return popquizList(s, p);
            case "popquizSave.do": return popquizSave(s, p);
            case "viewUserPref.do": return ok(new LinkedHashMap<String, Object>(s.prefs));
            case "saveUserPref.do": return saveUserPref(s, p);
            case "qnaWrite.do": return qnaWrite(s, p);
            case "qnaContents.do": return qnaContents(p);
            case "qnaWriteReply.do": return qnaWriteReply(s, p);
            case "qnaModifyReply.do": return qnaModifyReply(s, p);
            default: return qnaRemoveReply(s, p);
        }
    }

    // ---- Registration and token ----------------------------------------------------------------

    private Map<String, Object> registStud(Map<String, String> p) {
        Student s = students.get(text(p, "user_id"));
        if (s == null || !s.password.equals(text(p, "password"))) return fail(LOGIN_FAILED);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
        tokens.put(token.toString(), s);
        s.mobileAddr = text(p, "mobile_addr");
        return ok(userValue(s, token.toString()));
    }

    private static Map<String, Object> userValue(Student s, String token) {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("token", token);
        v.put("role", "S");
        v.put("user_id", s.id);
        v.put("user_nm", s.name);
        v.put("user_no", s.no());
        v.put("carrier_check", "N");
        return v;
    }

    // ---- Lectures and attendance ---------------------------------------------------------------

    private Map<String, Object> lectureList(Student s) {
        List<Lecture> sorted = new ArrayList<Lecture>(lectures.values());
        Collections.sort(sorted, new Comparator<Lecture>() {
            @Override
            public int compare(Lecture a, Lecture b) {
                int c = a.startAt().compareTo(b.startAt());
                return c != 0 ? c : Integer.compare(a.no, b.no);
            }
        });
        List<Object> value = new ArrayList<Object>();
        for (Lecture l : sorted) value.add(lectureValue(l, s));
        return ok(value);
    }

    private Map<String, Object> lectureValue(Lecture l, Student s) {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("lecture_no", l.no);
        v.put("class_no", l.classNo);
        v.put("cur_week", l.week);
        v.put("lecture_type", l.type);
        v.put("lecture_date", l.date.format(DAY));
        v.put("curriculum_nm", l.name);
        v.put("room_cd", l.roomCd);
        v.put("room_nm", l.roomNm);
        v.put("start_time", l.start.format(HH_MM));
        v.put("end_time", l.end.format(HH_MM));
        v.put("attend_use_yn", l.attendUseYn);
        v.put("ap_type", l.apType);
        v.put("out_check_yn", l.outCheckYn);
        v.put("attend_smin", String.valueOf(l.attendSmin));
        v.put("attend_emin", String.valueOf(l.attendEmin));
        v.put("later_min", String.valueOf(l.laterMin));
        v.put("out_smin", String.valueOf(l.outSmin));
        v.put("out_emin", String.valueOf(l.outEmin));
        v.put("local_name", join(l.beaconNames));
        v.put("b_maddr", join(l.beaconMacs));
        v.put("state_cd_attend", stateCode(s, l, 1));
        v.put("state_cd_middle", stateCode(s, l, 2));
        v.put("state_cd_leave", stateCode(s, l, 3));
        return v;
    }

    private String stateCode(Student s, Lecture l, int column) {
        AttendRecord r = attendance.get(attendKey(s, l, column));
        return r == null ? "0" : String.valueOf(r.state);
    }

    private static String attendKey(Student s, Lecture l, int column) {
        return s.id + "/" + l.no + "/" + l.classNo + "/" + l.week + "/" + column;
    }

    private Map<String, Object> attendCheck(Student s, Map<String, String> p) {
        Lecture l = lectures.get(number(p, "lno", -1));
        if (l == null) return result2(NO_DATA);
        if (!text(p, "cno").isEmpty() && number(p, "cno", -1) != l.classNo) return result2(NO_DATA);
        if (!text(p, "lecture_week").isEmpty() && number(p, "lecture_week", -1) != l.week) return result2(NO_DATA);
        int type = number(p, "attend_request_type", 0);
        if (type < 1 || type > 4) return result2(INVALID_PARAM);
        if (l.type == LECTURE_TYPE_REST || !"Y".equals(l.attendUseYn)) return result2(INVALID_PARAM);
        String code = text(p, "auth_code");
        if ((type == 4 || !code.isEmpty()) && !code.equals(l.authCode)) return result2(AUTH_CODE_INCORRECT);
        return attend(s, l, type, text(p, "memo"));
    }

    /**
     * Computes the state of an attendance request (1 start, 2 middle, 3 end, 4 auth code, which
     * follows the start rules) from the server clock, records it and answers it.
     */
    private Map<String, Object> attend(Student s, Lecture l, int type, String memo) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime start = l.startAt(), end = l.endAt();
        int state;
        if (type == 2) {
            if (outside(now, start.minusMinutes(l.attendSmin), end.plusMinutes(l.attendEmin))) {
                return result2(NOT_ATTEND_TIME);
            }
            state = 1;
        } else if (type == 3) {
            if (!"Y".equalsIgnoreCase(l.outCheckYn)) return result2(INVALID_PARAM);
            if (outside(now, end.minusMinutes(l.outSmin), end.plusMinutes(l.outEmin))) {
                return result2(NOT_ATTEND_TIME);
            }
            state = 1;
        } else {
            if (outside(now, start.minusMinutes(l.attendSmin), end)) return result2(NOT_ATTEND_TIME);
            state = now.isAfter(start.plusMinutes(l.laterMin)) ? 2 : 1;
        }
        int column = type == 4 ? 1 : type;
        attendance.put(attendKey(s, l, column), new AttendRecord(state, now, memo));

        Map<String, Object> answer = ok(SUCCESS_ATTEND);
        answer.put("attend_type", state);
        answer.put("attend_time", now.format(STAMP));
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("class_no", l.classNo);
        entry.put("attend_type", state);
        answer.put("attend_result_list", Collections.singletonList(entry));
        return answer;
    }

    private static boolean outside(LocalDateTime now, LocalDateTime from, LocalDateTime to) {
        return now.isBefore(from) || now.isAfter(to);
    }

    private Map<String, Object> nfcAttendCheck(Student s, Map<String, String> p) {
        String mac = text(p, "nfc_mac"), tag = text(p, "nfc_tag");
        NfcTag found = null;
        for (NfcTag t : nfcTags) {
            if ((!mac.isEmpty() && t.mac.equalsIgnoreCase(mac)) || (!tag.isEmpty() && t.text.equals(tag))) {
                found = t;
                break;
            }
        }
        if (found == null) return result2(NO_DATA);
        LocalDateTime now = LocalDateTime.now();
        Lecture current = null;
        for (Lecture l : lectures.values()) {
            if (l.roomCd.equals(found.roomCd) && l.type != LECTURE_TYPE_REST && "Y".equals(l.attendUseYn)
                    && !outside(now, l.startAt().minusMinutes(l.attendSmin), l.endAt())) {
                current = l;
                break;
            }
        }
        if (current == null) return result2(NOT_ATTEND_TIME);
        Map<String, Object> answer = attend(s, current, 1, "NFC " + text(p, "nfc_type"));
        answer.put("curriculum_nm", current.name);
        return answer;
    }

    // ---- Login auth code -----------------------------------------------------------------------

    private Map<String, Object> authCode(Student s, Map<String, String> p) {
        String given = text(p, "authCode");
        LocalDateTime now = LocalDateTime.now();
        if (given.isEmpty()) {
            String code = String.format("%06d", random.nextInt(1000000));
            LocalDateTime expires = now.plusMinutes(LOGIN_AUTH_CODE_MINUTES);
            loginCodes.put(s.id, new LoginCode(code, expires));
            lastIssuedAuthCode = code;
            System.out.println("auth code " + code + " issued to " + s.id + ", valid until "
                    + expires.format(HH_MM_SS));
            return ok(expires.format(STAMP));
        }
        LoginCode issued = loginCodes.get(s.id);
        if (issued == null) return failCode(NO_GENERATED_AUTH_CODE);
        if (now.isAfter(issued.expires)) return failCode(AUTH_CODE_TIMEOUT);
        if (!issued.code.equals(given)) return failCode(AUTH_CODE_INCORRECT);
        loginCodes.remove(s.id);
        return ok("");
    }

    // ---- Notices -------------------------------------------------------------------------------

    private Map<String, Object> notifyList(Student s) {
        if (notices.isEmpty()) return result2(NO_DATA);
        List<Object> value = new ArrayList<Object>();
        for (Notice n : notices.values()) value.add(noticeValue(n, s));
        Collections.reverse(value);
        return ok(value);
    }

    private Map<String, Object> notifyContents(Student s, Map<String, String> p) {
        if (text(p, "notify_no").isEmpty()) return fail(INVALID_PARAM);
        Notice n = notices.get(number(p, "notify_no", -1));
        if (n == null) return fail(NO_DATA);
        n.readBy.add(s.id);
        Map<String, Object> v = noticeValue(n, s);
        v.put("notify_contents", n.contents);
        return ok(v);
    }

    private static Map<String, Object> noticeValue(Notice n, Student s) {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("notify_no", n.no);
        v.put("notify_type", n.type);
        v.put("notify_title", n.title);
        v.put("notify_date", n.date.format(DASHED_DAY));
        v.put("file_yn", n.fileYn);
        v.put("read_yn", n.readBy.contains(s.id));
        return v;
    }

    // ---- Pop quizzes ---------------------------------------------------------------------------

    private Map<String, Object> popquizList(Student s, Map<String, String> p) {
        int lno = number(p, "lno", -1), cno = number(p, "cno", -1);
        if (!lectures.containsKey(lno)) return result2(NO_DATA);
        List<PopQuiz> mine = new ArrayList<PopQuiz>();
        for (PopQuiz q : popQuizzes) {
            if (q.studentId.equals(s.id) && q.lectureNo == lno && q.classNo == cno) mine.add(q);
        }
        if (mine.isEmpty()) return result2(NO_DATA);
        Collections.sort(mine, new Comparator<PopQuiz>() {
            @Override
            public int compare(PopQuiz a, PopQuiz b) {
                return a.time.compareTo(b.time);
            }
        });
        List<Object> value = new ArrayList<Object>();
        for (PopQuiz q : mine) value.add(popQuizValue(q));
        return ok(value);
    }

    private Map<String, Object> popquizSave(Student s, Map<String, String> p) {
        Lecture l = lectures.get(number(p, "lno", -1));
        if (l == null || number(p, "cno", -1) != l.classNo) return result2(NO_DATA);
        String memo = text(p, "memo");
        if (memo.isEmpty()) return result2(INVALID_PARAM);
        PopQuiz q = new PopQuiz(s.id, l.no, l.classNo, LocalDateTime.now().withNano(0), memo);
        popQuizzes.add(q);
        return ok(popQuizValue(q));
    }

    private static Map<String, Object> popQuizValue(PopQuiz q) {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("lecture_time", q.time.format(HH_MM_SS));
        v.put("lecture_memo", q.memo);
        return v;
    }

    // ---- Push preferences ----------------------------------------------------------------------

    private Map<String, Object> saveUserPref(Student s, Map<String, String> p) {
        for (String key : PREF_KEYS) {
            if (p.containsKey(key)) s.prefs.put(key, "Y".equalsIgnoreCase(text(p, key)) ? "Y" : "N");
        }
        return ok(new LinkedHashMap<String, Object>(s.prefs));
    }

    // ---- Q&A -----------------------------------------------------------------------------------

    private Map<String, Object> qnaWrite(Student s, Map<String, String> p) {
        String type = text(p, "bbsType"), title = text(p, "bbsTitle"), contents = text(p, "bbsContents");
        if (!"qna".equals(type) || title.isEmpty() || contents.isEmpty()) return fail(INVALID_PARAM);
        Article a = new Article();
        a.no = ++lastArticleNo;
        a.type = type;
        a.title = title;
        a.contents = contents;
        a.writerNo = s.no();
        a.writerName = s.name;
        a.date = LocalDateTime.now().withNano(0);
        articles.put(a.no, a);
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("bbs_no", a.no);
        return ok(v);
    }

    private Article article(Map<String, String> p) {
        Article a = articles.get(number(p, "bbsNo", -1));
        return a != null && a.type.equals(text(p, "bbsType")) ? a : null;
    }

    private static Reply findReply(Article a, int replyNo) {
        for (Reply r : a.replies) if (r.no == replyNo) return r;
        return null;
    }

    private Map<String, Object> qnaContents(Map<String, String> p) {
        Article a = article(p);
        if (a == null) return fail(NO_DATA);
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("bbs_no", a.no);
        v.put("bbs_type", a.type);
        v.put("bbs_title", a.title);
        v.put("bbs_contents", a.contents);
        v.put("write_user_no", a.writerNo);
        v.put("write_user_nm", a.writerName);
        v.put("write_date", a.date.format(STAMP));
        v.put("notice_yn", a.noticeYn);
        List<Object> replies = new ArrayList<Object>();
        for (Reply r : a.replies) {
            Map<String, Object> rv = new LinkedHashMap<String, Object>();
            rv.put("reply_no", r.no);
            // The app reads a top-level reply as parent_reply_no -1 (its optInt default).
            rv.put("parent_reply_no", r.parentNo == 0 ? -1 : r.parentNo);
            rv.put("depth", r.depth);
            rv.put("user_no", r.writerNo);
            rv.put("reply_write_user_nm", r.writerName);
            rv.put("reply_write_date", r.date.format(STAMP));
            rv.put("reply_contents", r.contents);
            rv.put("delete_yn", r.deleted ? "Y" : "N");
            replies.add(rv);
        }
        v.put("reply_data", replies);
        return ok(v);
    }

    private Map<String, Object> qnaWriteReply(Student s, Map<String, String> p) {
        Article a = article(p);
        if (a == null) return fail(NO_DATA);
        int parentNo = Math.max(0, number(p, "parentReplyNo", 0));
        if (parentNo != 0 && findReply(a, parentNo) == null) return fail(NO_DATA);
        String contents = text(p, "replyContents");
        if (contents.isEmpty()) return fail(INVALID_PARAM);
        Reply r = addReply(a, parentNo, s, contents, LocalDateTime.now().withNano(0));
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("reply_no", r.no);
        return ok(v);
    }

    /** The reply named by the request, if it exists, is not deleted and belongs to s. */
    private Object ownReply(Student s, Map<String, String> p) {
        Article a = article(p);
        Reply r = a == null ? null : findReply(a, number(p, "replyNo", -1));
        if (r == null || r.deleted) return NO_DATA;
        if (!r.writerNo.equals(s.no())) return NOT_OWNER;
        return r;
    }

    private Map<String, Object> qnaModifyReply(Student s, Map<String, String> p) {
        Object found = ownReply(s, p);
        if (found instanceof String) return fail((String) found);
        String contents = text(p, "replyContents");
        if (contents.isEmpty()) return fail(INVALID_PARAM);
        ((Reply) found).contents = contents;
        return ok("");
    }

    private Map<String, Object> qnaRemoveReply(Student s, Map<String, String> p) {
        Object found = ownReply(s, p);
        if (found instanceof String) return fail((String) found);
        ((Reply) found).deleted = true;
        return ok("");
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private static Map<String, Object> ok(Object value) {
        return answer(1, "value", value);
    }

    private static Map<String, Object> fail(String key) {
        return answer(0, "value", key);
    }

    /** authCode.do's failure: the key goes in "resultCd". */
    private static Map<String, Object> failCode(String key) {
        return answer(0, "resultCd", key);
    }

    private static Map<String, Object> result2(String key) {
        return answer(2, "value", key);
    }

    private static Map<String, Object> answer(int result, String field, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("result", result);
        m.put(field, value);
        return m;
    }

    private static String text(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static int number(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(text(p, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(sb.length() == 0 ? "" : ";").append(part);
        return sb.toString();
    }

    /** A tiny JSON writer for maps, collections, strings, numbers, booleans and null. */
    static final class Json {
        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object o) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof String) {
                quote(sb, (String) o);
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else if (o instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (o instanceof Collection) {
                sb.append('[');
                Iterator<?> it = ((Collection<?>) o).iterator();
                while (it.hasNext()) {
                    write(sb, it.next());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append(']');
            } else {
                throw new IllegalArgumentException("not JSON: " + o.getClass());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
