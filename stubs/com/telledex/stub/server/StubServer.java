/*
 * Stand-in for the management server the app enrolls with and polls for jobs (a server that commands
 * devices, not rebuilt here). HTTPS on a localhost port (the JDK's HttpsServer) with a CA and a TLS
 * certificate made at its start (BouncyCastle). It serves the endpoints the app calls under
 * /android-mdm/ and /generic/message and computes each answer from what it is sent and what it holds:
 * the enrollment code and zero-touch secret it was started with, the client certificates it issued,
 * what each device sent, and the jobs it was given.
 *
 * Start: StubServer <port> <enrollment code> [<jobs folder> [<zero-touch secret>]]
 */
package com.telledex.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telledex.dpc.common.model.AndroidEnrollmentRequest;
import com.telledex.dpc.common.model.AndroidZeroTouchEnrollmentRequest;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequest;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequestResult;
import com.telledex.dpc.rest.DataTransferObjects.GenericSCEPSettings;
import com.telledex.dpc.rest.DataTransferObjects.GsonFactory;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.telledex.dpc.rest.DataTransferObjects.SCEPRequestResponse;
import com.telledex.dpc.rest.DataTransferObjects.Enums.RequestStatus;
import com.telledex.dpc.rest.DataTransferObjects.Enums.SCEPRequestStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    /** Password of the client certificate store in the enrollment package. */
    static final String PFX_PASSWORD = "telledex";
    /** Sent as header bMSVersion with the enrollment package and as ServerVersion of a job. */
    static final String VERSION = "24.2.0";
    private static final String BASE = "/android-mdm/";
    private static final Set<String> ENROLL_POSTS = Set.of("setAndroidId", "setUserId",
            "updateZeroTouchDeviceProfileType", "setRegistrationID", "changeManagedState");

    /** Compliance incidents of every device; none means compliant. */
    public final List<IncidentInformation> incidents = new CopyOnWriteArrayList<>();
    /** App icons (Base64) by package name. */
    public final Map<String, String> appIcons = new ConcurrentHashMap<>();
    /** Execution results received, as sent. */
    public final List<String> results = new CopyOnWriteArrayList<>();
    /** Device type a zero-touch package asks for: FullyManaged, Dedicated or AskUser. */
    public volatile String zeroTouchDeviceType = "FullyManaged";

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = GsonFactory.getGson(false);
    private final String enrollmentCode;
    private final String zeroTouchSecret;
    private final File jobsFolder;
    private final String senderId;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final String tlsThumbprint;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> lastReceived = new ConcurrentHashMap<>();
    private final Queue<String> jobs = new ConcurrentLinkedQueue<>();
    private final Set<String> jobFilesHandedOut = ConcurrentHashMap.newKeySet();
    /** The job handed out whose result has not arrived yet: getJob returns it until then. */
    private JsonObject currentJob;

    /** A device enrolled here, known by the client certificate issued to it. */
    private static class Device {
        final X509Certificate cert;
        final String name;
        final String resetPasswordToken;
        volatile String playAccountToken;
        volatile String user;
        volatile String lastSeen = "";

        Device(X509Certificate cert, String name, String user, String resetPasswordToken, String playAccountToken) {
            this.cert = cert;
            this.name = name;
            this.user = user;
            this.resetPasswordToken = resetPasswordToken;
            this.playAccountToken = playAccountToken;
        }
    }

    public StubServer(int port, String enrollmentCode, File jobsFolder, String zeroTouchSecret) throws Exception {
        this.enrollmentCode = enrollmentCode;
        this.zeroTouchSecret = zeroTouchSecret;
        this.jobsFolder = jobsFolder;
        senderId = String.valueOf(100_000_000_000L + random.nextInt(900_000_000) * 1000L + random.nextInt(1000));
        caKeys = newKeys(2048);
        caCert = issue(new X500Name("CN=Stand-in management server CA"), caKeys.getPublic(), true);
        KeyPair tlsKeys = newKeys(2048);
        X509Certificate tlsCert = issue(new X500Name("CN=localhost"), tlsKeys.getPublic(), false, "localhost");
        tlsThumbprint = thumbprint(tlsCert.getEncoded());

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(tlsKeys.getPrivate(), tlsCert, PFX_PASSWORD), PFX_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StubServer <port> <enrollment code> [<jobs folder> [<zero-touch secret>]]");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? new File(args[2]) : null, args.length > 3 ? args[3] : null);
        System.out.println("Stand-in management server on https://" + stub.address());
        System.out.println("Server address: " + stub.address());
        System.out.println("Enrollment code: " + stub.code());
        System.out.println("Zero-touch CA (ca_public_key_base64): " + stub.caBase64());
        Thread.currentThread().join();
    }

    /** host:port the app types as server address. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The code the app types: enrollment code, a dash, and the SHA-1 thumbprint of the TLS certificate. */
    public String code() {
        return enrollmentCode + "-" + tlsThumbprint;
    }

    /** The CA that signed the TLS certificate, as zero-touch extras carry it. */
    public String caBase64() throws Exception {
        return Base64.getEncoder().encodeToString(caCert.getEncoded());
    }

    /** The last body any device posted to the named enroll method, or the data of its last ReportState. */
    public String received(String method) {
        return lastReceived.get(method);
    }

    /** Queues a job (JobInstanceAndroid JSON) that getJob hands out, after the jobs before it, until its result arrives. */
    public void addJob(String json) {
        jobs.add(json);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(BASE + "initCom/getCert")) {
                byte[] zip = enroll(path.endsWith("ZeroTouch"), new String(body, UTF_8), exchange.getRequestHeaders().getFirst("Host"));
                if (zip != null) {
                    exchange.getResponseHeaders().add("bMSVersion", VERSION);
                }
                send(exchange, zip != null ? 200 : 404, zip);
                return;
            }
            // A request without a body was signed over three spaces.
            byte[] signed = "GET".equals(exchange.getRequestMethod()) ? "   ".getBytes(UTF_8) : body;
            Device device = signer(exchange.getRequestHeaders().getFirst("mdm-signature"), signed);
            if (device == null) {
                send(exchange, 401, null);
                return;
            }
            String answer = answer(device, path, new String(body, UTF_8));
            device.lastSeen = Instant.now().toString();
            send(exchange, answer != null ? 200 : 404, answer != null ? answer.getBytes(UTF_8) : null);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** The enrollment package for a request with the right code or secret, else null. */
    private byte[] enroll(boolean zeroTouch, String body, String host) throws Exception {
        String name = "Android device " + (devices.size() + 1);
        String user = "";
        if (zeroTouch) {
            AndroidZeroTouchEnrollmentRequest request = gson.fromJson(body, AndroidZeroTouchEnrollmentRequest.class);
            if (zeroTouchSecret == null || !zeroTouchSecret.equals(request.zeroTouchProfileSecret)) {
                return null;
            }
            name = request.deviceModelName != null ? request.deviceModelName : name;
            user = request.username != null ? request.username : "";
        } else if (!enrollmentCode.equals(gson.fromJson(body, AndroidEnrollmentRequest.class).enrollmentToken)) {
            return null;
        }
        KeyPair keys = newKeys(2048);
        X509Certificate cert = issue(new X500Name("CN=" + name), keys.getPublic(), false);
        byte[] resetToken = new byte[32];
        random.nextBytes(resetToken);
        Device device = new Device(cert, name, user, Base64.getEncoder().encodeToString(resetToken), newToken());
        devices.put(thumbprint(cert.getEncoded()), device);
        System.out.println("Enrolled " + name + (zeroTouch ? " (zero-touch)" : ""));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "serverCert.cer", caCert.getEncoded());
            entry(zip, "baraClientStore.pfx", pkcs12(keyStore(keys.getPrivate(), cert, PFX_PASSWORD), PFX_PASSWORD));
            entry(zip, "serverAddress.txt", host.getBytes(UTF_8));
            entry(zip, "managedGooglePlayAccountToken.txt", device.playAccountToken.getBytes(UTF_8));
            entry(zip, "resetPasswordToken.txt", device.resetPasswordToken.getBytes(UTF_8));
            if (zeroTouch) {
                entry(zip, "additionalEnrollmentInfo.txt", ("{\"ZeroTouchDeviceType." + zeroTouchDeviceType + "\":\"\"}").getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /** The device whose issued certificate signed the body, or null. */
    private Device signer(String header, byte[] signed) {
        try {
            JsonObject signature = JsonParser.parseString(new String(Base64.getDecoder().decode(header), UTF_8)).getAsJsonObject();
            Device device = devices.get(thumbprint(Base64.getMimeDecoder().decode(signature.get("certificate").getAsString())));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(device.cert.getPublicKey());
            verifier.update(signed);
            return verifier.verify(Base64.getDecoder().decode(signature.get("messageSignature").getAsString())) ? device : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String answer(Device device, String path, String body) throws Exception {
        String method = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals(BASE + "enroll/" + method) && ENROLL_POSTS.contains(method)) {
            lastReceived.put(method, body);
            if (method.equals("setUserId")) {
                device.user = body;
            }
            System.out.println(method + " from " + device.name + ": " + body);
            return "";
        }
        switch (path) {
            case BASE + "enroll/getSender":
                return senderId;
            case BASE + "enroll/getNewManagedGooglePlayAccount":
                device.playAccountToken = newToken();
                return device.playAccountToken;
            case BASE + "getResetPasswordToken":
                return device.resetPasswordToken;
            case BASE + "getJob":
                return nextJob();
            case BASE + "transferExecutionStates":
                results.add(body);
                System.out.println("transferExecutionStates from " + device.name + ": " + body);
                endJob(body);
                return "";
            case "/generic/message":
                return generic(device, gson.fromJson(body, GenericRequest.class));
            default:
                return null;
        }
    }

    private synchronized String nextJob() throws IOException {
        if (currentJob != null) {
            return currentJob.toString();
        }
        String job = jobs.poll();
        File[] files = jobsFolder != null ? jobsFolder.listFiles((dir, name) -> name.endsWith(".json")) : null;
        if (job == null && files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (jobFilesHandedOut.add(file.getName())) {
                    job = Files.readString(file.toPath());
                    break;
                }
            }
        }
        if (job == null) {
            return "";
        }
        currentJob = JsonParser.parseString(job).getAsJsonObject();
        if (!currentJob.has("ServerVersion")) {
            currentJob.addProperty("ServerVersion", VERSION);
        }
        System.out.println("getJob: " + currentJob.get("JobInstanceId"));
        return currentJob.toString();
    }

    /** The results (an array) of the current job end it: getJob hands out the next one. */
    private synchronized void endJob(String results) {
        for (JsonElement result : JsonParser.parseString(results).getAsJsonArray()) {
            if (currentJob != null && currentJob.get("JobInstanceId").equals(result.getAsJsonObject().get("JobInstanceId"))) {
                currentJob = null;
            }
        }
    }

    private String generic(Device device, GenericRequest request) throws Exception {
        GenericRequestResult result = new GenericRequestResult();
        result.RequestType = request.RequestType;
        result.RequestId = request.RequestId;
        result.Version = request.Version;
        result.Status = RequestStatus.Success;
        switch (request.RequestType) {
            case ReportState:
                lastReceived.put("ReportState", gson.toJson(request.Data));
                System.out.println("ReportState from " + device.name + ": " + gson.toJson(request.Data));
                break;
            case GetState:
                result.Data.put("Name", device.name);
                result.Data.put("User", device.user);
                result.Data.put("LastSeen", device.lastSeen);
                break;
            case GetComplianceState:
                result.Data.put("ComplianceState", incidents.isEmpty() ? "Compliant" : "NotCompliant");
                result.Data.put("IncidentInformation", new ArrayList<>(incidents));
                break;
            case GetAppIcon:
                String icon = appIcons.get(String.valueOf(request.Data.get("BundleIdentifier")));
                if (icon != null) {
                    result.Data.put("AppIcon", icon);
                }
                break;
            case GetSCEPCertificate:
                Object scepRequest = request.Data.get("SCEPRequest");
                Object settings = scepRequest instanceof Map ? ((Map<?, ?>) scepRequest).get("scepSettings") : null;
                result.Data.put("SCEPResponse", scep(gson.fromJson(gson.toJson(settings), GenericSCEPSettings.class)));
                break;
            default:
                result.Status = RequestStatus.Failure;
        }
        return gson.toJson(result, GenericRequestResult.class);
    }

    /** A PKCS12 with a key and a certificate this server's CA issues for the SCEP settings' subject. */
    private SCEPRequestResponse scep(GenericSCEPSettings settings) throws Exception {
        SCEPRequestResponse response = new SCEPRequestResponse();
        try {
            KeyPair keys = newKeys(settings.keyLength > 0 ? settings.keyLength : 2048);
            X509Certificate cert = issue(new X500Name(settings.subjectName), keys.getPublic(), false);
            response.certificatePasswd = newToken();
            response.certificateBase64 = Base64.getEncoder().encodeToString(pkcs12(keyStore(keys.getPrivate(), cert, response.certificatePasswd), response.certificatePasswd));
            response.status = SCEPRequestStatus.SUCCESS;
        } catch (IllegalArgumentException | NullPointerException e) {
            response.status = SCEPRequestStatus.FAILED;
            response.errorMessage = "Invalid SCEP settings: " + e.getMessage();
        }
        return response;
    }

    private static KeyPair newKeys(int length) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(length);
        return generator.generateKeyPair();
    }

    /** A certificate signed by this server's CA, or the CA's own self-signed one. */
    private X509Certificate issue(X500Name subject, PublicKey key, boolean ca, String... hostNames) throws Exception {
        X500Name issuer = ca ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random),
                new Date(now - 86_400_000L), new Date(now + 3650 * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // A TLS client checks the host name it connects to against these names.
        for (String hostName : hostNames) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, hostName)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private KeyStore keyStore(PrivateKey key, X509Certificate cert, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("1", key, password.toCharArray(), new Certificate[]{cert, caCert});
        return store;
    }

    private static byte[] pkcs12(KeyStore store, String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private String newToken() {
        byte[] token = new byte[18];
        random.nextBytes(token);
        return Base64.getUrlEncoder().encodeToString(token);
    }

    private static String thumbprint(byte[] der) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
    }
}
