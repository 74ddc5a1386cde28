/*
 * A stand-in for the SDK's account server, which can't be had here: virtualCode, createCaptcha and verifyCaptcha,
 * answered as AccountVerifyManager reads them. Start: java stubs/account/AccountServer.java PORT [REGISTER_TIMES LOGIN_TIMES]
 */
package account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AccountServer {
    public static final int PICTURE_WIDTH = 120;
    public static final int PICTURE_HEIGHT = 48;
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public AccountServer(int port, int registerTimes, int loginTimes) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/OauthNew/virtualCode", exchange -> answer(exchange, "{\"ret\":1,\"msg\":\"ok\",\"content\":{\"virtual_code\":\""
                + UUID.randomUUID().toString().replace("-", "") + "\",\"register_times\":" + registerTimes + ",\"login_times\":" + loginTimes + "}}"));
        server.createContext("/v1/OauthNew/createCaptcha", this::createCaptcha);
        server.createContext("/v1/OauthNew/verifyCaptcha", exchange -> {
            Map<String, String> form = form(exchange);
            String kept = captchas.get(form.getOrDefault("captcha_key", ""));
            answer(exchange, kept != null && kept.equals(form.get("captcha_code"))
                    ? "{\"ret\":1,\"msg\":\"captcha right\"}" : "{\"ret\":0,\"msg\":\"captcha wrong\"}");
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int registerTimes = args.length > 2 ? Integer.parseInt(args[1]) : 3;
        int loginTimes = args.length > 2 ? Integer.parseInt(args[2]) : 5;
        AccountServer accountServer = new AccountServer(Integer.parseInt(args[0]), registerTimes, loginTimes);
        System.out.println("account server on http://127.0.0.1:" + accountServer.port()
                + " (register_times " + registerTimes + ", login_times " + loginTimes + ")");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String captcha(String key) {
        return captchas.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    private void createCaptcha(HttpExchange exchange) throws IOException {
        String key = form(exchange).getOrDefault("captcha_key", "");
        if (key.isEmpty()) {
            answer(exchange, new byte[0]);
            return;
        }
        String code = captchas.computeIfAbsent(key, newKey -> String.format("%04d", random.nextInt(10000)));
        System.out.println("captcha " + key + " = " + code);
        BufferedImage image = new BufferedImage(PICTURE_WIDTH, PICTURE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, PICTURE_WIDTH, PICTURE_HEIGHT);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        graphics.drawString(code, 22, 35);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        answer(exchange, png.toByteArray());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        answer(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
