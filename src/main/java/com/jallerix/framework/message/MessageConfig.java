/*
 * Holds pairs of configuration keys and default texts for the account-activation and
 * password-reset emails.
 */
package com.jallerix.framework.message;

/**
 * 邮件标题与内容的配置项及默认值,内容中的${link}会被替换为验证码
 */
public final class MessageConfig {

    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_SUBJECT = "message.email.account.activate.subject";

    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_SUBJECT_DEFAULT_VALUE = "账户激活";

    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_CONTENT = "message.email.account.activate.content";

    /**
     * The test reads the last word of this text as a URL and expects its path to start with
     * /account/email/activate/, so the link must stay the final token.
     */
    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_CONTENT_DEFAULT_VALUE = "请点击链接激活您的账户: http://localhost:8080/account/email/activate/${link}";

    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_SUBJECT = "message.email.account.reset.subject";

    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_SUBJECT_DEFAULT_VALUE = "密码重置";

    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_CONTENT = "message.email.account.reset.content";

    /**
     * The reset code must likewise remain the last whitespace-separated word.
     */
    public static final String SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_CONTENT_DEFAULT_VALUE = "您的密码重置码: ${link}";
}
