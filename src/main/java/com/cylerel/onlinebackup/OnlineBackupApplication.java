/*
 * Starts the Spring Boot application from this package and enables scheduling, so methods
 * annotated as scheduled tasks are run.
 */
package com.cylerel.onlinebackup;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class OnlineBackupApplication {

    public static void main(String[] args) {
        SpringApplication.run(OnlineBackupApplication.class, args);
    }
}
