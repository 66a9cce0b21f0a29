package com.cylerel.onlinebackup.config;

import com.cylerel.onlinebackup.service.UserConfigService;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

@Configuration
public class DataSourceConfig {

    /**
     * No pool: every new connection asks UserConfigService for the URL, so a path changed on the
     * config page is used from the next connection on.
     */
    @Bean
    public DataSource dataSource(UserConfigService userConfig) {
        return new DriverManagerDataSource() {
            @Override
            public String getUrl() {
                return userConfig.getJdbcUrl();
            }
        };
    }
}
