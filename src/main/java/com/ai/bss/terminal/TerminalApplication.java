/*
 * Starts the Spring Boot application, scanning for components under com.ai.bss, so beans from
 * sibling packages load as well.
 */
package com.ai.bss.terminal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.ai.bss")
public class TerminalApplication {
    public static void main(String[] args) {
        SpringApplication.run(TerminalApplication.class, args);
    }
}
