/*
 * Boots the Spring application context from this class, passing the command-line arguments through
 * to SpringApplication.
 */
package com.jallerix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 程序入口,扫描com.jallerix.framework与com.jallerix.module
 */
@SpringBootApplication
public class JallerixApplication {

    public static void main(String[] args) {
        SpringApplication.run(JallerixApplication.class, args);
    }
}
