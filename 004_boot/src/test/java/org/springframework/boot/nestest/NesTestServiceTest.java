package org.springframework.boot.nestest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class NesTestServiceTest {

    @Test
    void aScannedContextReportsTheRunningSpringBoot() {
        // Scans NesTestService's package, so the service is found only if it is a component there.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(NesTestService.class.getPackageName())) {
            NesTestService service = context.getBean(NesTestService.class);
            assertEquals("NES Test success", service.getNesTestSuccess());
            // Pinned value; it changes whenever the parent pom moves to another Spring Boot
            // release.
            assertEquals("2.7.18", service.getSpringBootVersion(), "the spring-boot jar of the pom's parent");
        }
    }
}
