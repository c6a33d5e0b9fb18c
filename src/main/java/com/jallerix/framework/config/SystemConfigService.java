/*
 * Reads a configuration value as raw text from the Spring environment's property sources.
 */
package com.jallerix.framework.config;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Service;

/**
 * 从程序配置中读取系统配置项
 */
@Service
@RequiredArgsConstructor
public class SystemConfigService {

    private final ConfigurableEnvironment environment;

    /**
     * 取配置原值,不解析占位符,使邮件内容中的${link}得以保留
     */
    public Optional<String> getString(String key) {
        // Sources are searched in their precedence order and the first non-null value wins. A
        // value that is not a string is turned into text with toString.
        return environment.getPropertySources().stream().map(source -> source.getProperty(key))
                .filter(Objects::nonNull).findFirst().map(Object::toString);
    }
}
