package com.telledex.dpc.controller.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.androidnetworking.common.ANResponse;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NetworkingTest {
    @Test
    public void requestReachesTheServerAndItsAnswerComesBack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestHeaders().getFirst("comScheme") + ":" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/echo";
            ANResponse<String> ok = Rx2AndroidNetworking.put(url).addStringBody("hello").addHeaders("comScheme", "880").build().executeForString();
            assertEquals("880:hello", ok.getResult());
            ANResponse<String> notFound = Rx2AndroidNetworking.post(url).build().executeForString();
            assertFalse(notFound.isSuccess());
            assertEquals(404, notFound.getError().getErrorCode());
        } finally {
            server.stop(0);
        }
    }
}
