/*
 * Spring bean that returns a fixed success message and the Spring Boot version read from the
 * package metadata of SpringApplication.
 */
package org.springframework.boot.nestest;

import org.springframework.boot.SpringApplication;
import org.springframework.stereotype.Component;

@Component
public class NesTestService {

    public String getNesTestSuccess() {
        return "NES Test success";
    }

    public String getSpringBootVersion() {
        Package pkg = SpringApplication.class.getPackage();
        // This is null when the loaded package has no implementation version, so a fallback text
        // is returned instead.
        String version = pkg.getImplementationVersion();
        return version != null ? version : "Unknown Spring Boot version";
    }
}
