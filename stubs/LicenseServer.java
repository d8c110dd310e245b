// Stand-in for the licensing server (https://licensing.example/index.php?pin=...), which can't be
// had here. It is a licence check, so this stand-in refuses every pin: the answer carries the
// "sipserver" key that the app reads first and an empty "status". Any other path gets 404.
// Listens on 127.0.0.1:443 with the self-signed certificate in stubs/licensing.p12; stubs/hosts
// points licensing.example at it. Start: java stubs/LicenseServer.java (from the project root).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServer {

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/licensing.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			boolean known = exchange.getRequestURI().getPath().equals("/index.php");
			byte[] body = (known ? "{\"sipserver\":\"\",\"status\":\"\"}" : "Not found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(known ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("licensing stand-in listening on 127.0.0.1:443");
	}
}
