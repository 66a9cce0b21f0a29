/*
 * Registers a Spring bean holding the OpenAPI metadata (title, description and version) that the
 * generated API documentation shows for this service's REST endpoints.
 */
package com.cylerel.onlinebackup.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig {

    @Bean
    public OpenAPI backupViewerOpenAPI() {
        return new OpenAPI()
                .info(new Info()
                        .title("Backup Viewer API")
                        .description("REST API for CloudBerry Backup SQLite database")
                        .version("1.0"));
    }
}
