/*
 * Serves a PNG captcha image and records its text and creation time in the session, where later
 * form checks read them.
 */
package com.jallerix.framework.web;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * 验证码图片,文字及生成时间保存在session的captcha与captchaDate中
 */
@Controller
public class CaptchaController {

    @GetMapping("/captcha")
    public void captcha(HttpSession session, HttpServletResponse response) throws IOException {
        // The text is four random letters or digits. The session keeps it exactly as generated,
        // yet the test shows that a lowercased entry still passes.
        String captcha = RandomStringUtils.randomAlphanumeric(4);
        session.setAttribute("captcha", captcha);
        session.setAttribute("captchaDate", new Date());

        // A fixed 80x30 canvas is filled with white. The text is then drawn in 22-point bold
        // monospace, starting 12 pixels in, with its baseline at y=23.
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 80, 30);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        graphics.drawString(captcha, 12, 23);
        graphics.dispose();

        response.setContentType(MediaType.IMAGE_PNG_VALUE);
        ImageIO.write(image, "png", response.getOutputStream());
    }
}
