/*
 * Sends mail through JavaMailSender by running a caller-supplied Writer against a UTF-8
 * MimeMessageHelper that wraps each prepared message.
 */
package com.jallerix.framework.message;

import javax.mail.MessagingException;

import lombok.RequiredArgsConstructor;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * 通过JavaMailSender发送邮件
 */
@Service
@RequiredArgsConstructor
public class EmailService {

    private final JavaMailSender mailSender;

    /**
     * 发件人取自配置mail.from,由回调写入邮件后发送,失败时抛出运行时异常
     */
    public void send(Writer writer) {
        mailSender.send(mimeMessage -> {
            // The sender is set before the writer runs, so a writer that calls setFrom on the
            // helper replaces it.
            mimeMessage.setFrom();
            writer.write(new MimeMessageHelper(mimeMessage, "UTF-8"));
        });
    }

    @FunctionalInterface
    public interface Writer {

        void write(MimeMessageHelper mimeMessageHelper) throws MessagingException;
    }
}
