package com.dalderio.gatekeeper;

import com.dalderio.gatekeeper.web.beans.RegisterRequest;
import com.dalderio.gatekeeper.web.beans.RegisterResponse;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

/** HTTPS calls to the SecureLink server: the v2 registration. */
@Service
public class SecureLinkHttpService {
    static final String REGISTER_PATH = "/rss-servlet/api/v2/register";

    private final ProxyProperties proxyProperties;
    private final RssScProperties rssScProperties;

    @Autowired
    SecureLinkHttpService(ProxyProperties proxyProperties, RssScProperties rssScProperties) {
        this.proxyProperties = proxyProperties;
        this.rssScProperties = rssScProperties;
    }

    public RegisterResponse postRegister(boolean trustAllSsl, String hostname, RegisterRequest registerRequest, boolean useProxy) {
        HttpClient httpClient = HttpClient.create().responseTimeout(Duration.ofMinutes(2));
        if (trustAllSsl) {
            httpClient = httpClient.secure(ssl -> ssl.sslContext(SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)));
        }
        if (useProxy && proxyProperties.isConfigured()) {
            httpClient = httpClient.proxy(proxy -> proxy.type(ProxyProvider.Proxy.HTTP)
                    .host(proxyProperties.getHost()).port(proxyProperties.getPort())
                    .username(proxyProperties.getUser()).password(user -> proxyProperties.getPassword()));
        }
        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build()
                .post()
                .uri("https://" + (hostname != null ? hostname : rssScProperties.getServerHost()) + REGISTER_PATH)
                .bodyValue(registerRequest)
                .retrieve()
                .bodyToMono(RegisterResponse.class)
                .block();
    }
}
