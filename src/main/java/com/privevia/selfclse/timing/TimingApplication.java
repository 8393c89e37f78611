/*
 * Starts the Spring Boot timing service.
 */
package com.privevia.selfclse.timing;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.privevia.selfclse")
@MapperScan("com.privevia.selfclse.persistense.mapper")
public class TimingApplication {
    public static void main(String[] args) {
        SpringApplication.run(TimingApplication.class, args);
    }
}
