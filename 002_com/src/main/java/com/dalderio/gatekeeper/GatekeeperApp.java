/*
 * Boots the application as a Spring Boot program with scheduling, registers the health monitors as
 * a bean, and routes errors from scheduled tasks through a handler that stops the process when the
 * disk is full. main keeps the started context in a static field. The error handler reads that
 * field through a supplier at the moment an error occurs, and falls back to Spring's default
 * handling while it is still null.
 */
package com.dalderio.gatekeeper;

import com.dalderio.gatekeeper.web.service.MonitorService;
import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.ScUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.TaskUtils;
import org.springframework.util.ErrorHandler;

import rss.starter.SiteAlertManager;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

@SpringBootApplication
@EnableScheduling
public class GatekeeperApp implements SchedulingConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatekeeperApp.class);
    private static final int LOW_DISK_SPACE_EXIT_CODE = -1;

    private static ApplicationContext applicationContext;

    public static void main(String[] args) {

        // The version check runs before standard output is redirected into the logger, so the line
        // goes straight to the console; the version prints as null when the package carries no
        // implementation version.
        if (Arrays.asList(args).contains("-v")) {
            System.out.println("Version: " + GatekeeperApp.class.getPackage().getImplementationVersion());
            return;
        }

        SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();

        ScUtil.clearDisabledProxySchemes();

        Thread.currentThread().setName("Gatekeeper");

        LOGGER.info("Starting Examplesoft Gatekeeper");

        applicationContext = SpringApplication.run(GatekeeperApp.class, args);
    }

    @Bean
    @Lazy(false)
    @Autowired
    public MonitorService monitorService(ServerProperties serverProperties) {
        MonitorService monitorService = new MonitorService();
        monitorService.addMonitor(new HeapUsageMonitor());
        if (serverProperties.getContextDir() != null) {
            DiskSpaceMonitor diskSpaceMonitor = new DiskSpaceMonitor(10);
            diskSpaceMonitor.addPath(new File(serverProperties.getContextDir()), true);
            if (serverProperties.isGateway()) {
                diskSpaceMonitor.addPath(new File(serverProperties.getContextDir() + "apps"), false);
            }
            monitorService.addMonitor(diskSpaceMonitor);
        }
        int threadLimit = RssUtil.getThreadLimit();
        if (threadLimit > 0) {
            ThreadLimitMonitor threadLimitMonitor = new ThreadLimitMonitor(threadLimit);
            monitorService.addMonitor(threadLimitMonitor);
        }
        return monitorService;
    }

    @Bean
    SiteAlertManager siteAlertManager() {
        return SiteAlertManager.getInstance();
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // initialize creates the underlying executor, so it has to run before the registrar starts
        // scheduling tasks on this scheduler.
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setErrorHandler(errorHandler(() -> applicationContext));
        taskScheduler.setThreadNamePrefix("@scheduled-");
        taskScheduler.initialize();
        taskRegistrar.setScheduler(taskScheduler);
    }

    private ErrorHandler errorHandler(Supplier<ApplicationContext> applicationContextSupplier) {
        // With true, Spring's default handler logs and suppresses the error, as for a repeating
        // task, so the task keeps its schedule.
        ErrorHandler defaultErrorHandler = TaskUtils.getDefaultErrorHandler(true);
        return t -> {
            ApplicationContext applicationContext = applicationContextSupplier.get();
            if(applicationContext == null) {
                LOGGER.warn("applicationContext not found, defaulting to default error handler");
                defaultErrorHandler.handleError(t);
                return;
            }
            LOGGER.error("Exception caught in ErrorHandler", t);
            // A LowDiskSpaceException and an IOException whose message reports no space left on
            // the device both end the process; anything else goes only to the default handler.
            if (t instanceof LowDiskSpaceException) {
                exit(applicationContext, LOW_DISK_SPACE_EXIT_CODE);
            } else if (t instanceof IOException && t.getMessage() != null && t.getMessage().contains("No space left on device")) {
                exit(applicationContext, LOW_DISK_SPACE_EXIT_CODE);
            } else {
                defaultErrorHandler.handleError(t);
            }
        };
    }

    /**
     * SpringApplication.exit closes the context first, then System.exit ends the JVM; on Unix-like
     * systems, where exit statuses are taken modulo 256, -1 shows up as 255.
     */
    private void exit(ApplicationContext context, int exitCode) {
        LOGGER.info("Exiting with exit code {}", exitCode);
        SpringApplication.exit(context, () -> exitCode);
        System.exit(exitCode);
    }
}
