/*
 * Drives the email registration, activation and password-reset endpoints end to end with MockMvc,
 * against an in-memory H2 database and a GreenMail SMTP server. Captcha state is obtained through
 * a real GET /captcha into a MockHttpSession. Mails are read back from GreenMail, and codes are
 * inspected or back-dated directly through the repositories. The database is shared by all tests,
 * so each test uses its own email addresses.
 */
package com.jallerix.module.regist;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jallerix.framework.code.Code;
import com.jallerix.framework.code.CodeRepository;
import com.jallerix.framework.code.CodeService;
import com.jallerix.framework.user.User;
import com.jallerix.framework.user.UserRepository;
import com.jallerix.framework.user.UserService;

import java.net.URI;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

// 端口3026,不与运行中的邮件服务器替身冲突
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:test", "spring.mail.port=3026"})
@AutoConfigureMockMvc
class EmailRegisterModuleControllerTest {

    // Its inbox is expected to hold only the current test's mail: mailed demands exactly one
    // message, and the rejection test expects none.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.port(3026));

    @Autowired
    MockMvc mockMvc;

    @Autowired
    UserRepository userRepository;

    @Autowired
    UserService userService;

    @Autowired
    CodeRepository codeRepository;

    @Autowired
    CodeService codeService;

    // Fetching the image through this session stores the captcha text and time in it. Later posts
    // that use the same session are checked against these values.
    private MockHttpSession captchaSession() throws Exception {
        MockHttpSession session = new MockHttpSession();
        mockMvc.perform(get("/captcha").session(session)).andExpect(content().contentType("image/png"));
        return session;
    }

    // The password is always "secret", so passing a different confirmation provokes the mismatch
    // error.
    private ResultActions logon(MockHttpSession session, String email, String captcha, String passwordConfirm) throws Exception {
        return mockMvc.perform(post("/account/email/logon").session(session).param("email", email)
                .param("password", "secret").param("passwordConfirm", passwordConfirm).param("captcha", captcha));
    }

    // 收到的唯一一封邮件的最后一个词:激活链接或重置码
    private String mailed() throws Exception {
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertThat(mails).hasSize(1);
        // This fails unless exactly one mail arrived. The greedy pattern strips everything up to
        // and including the last whitespace, so a body ending "reset code: abc" leaves "abc".
        return mails[0].getContent().toString().replaceAll("(?s).*\\s", "");
    }

    private String activate(String path) throws Exception {
        // Returns the body whatever the status, so callers match on the page text.
        return mockMvc.perform(get(path)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void formsAreShown() throws Exception {
        mockMvc.perform(get("/account/email/logon")).andExpect(content().string(allOf(
                containsString("name=\"passwordConfirm\""), containsString("src=\"/captcha\""))));
        mockMvc.perform(get("/account/email/reset")).andExpect(content().string(containsString("name=\"email\"")));
    }

    @Test
    void registerMailsLinkThatActivatesOnce() throws Exception {
        MockHttpSession session = captchaSession();
        String captcha = ((String) session.getAttribute("captcha")).toLowerCase();
        logon(session, "alice@example.com", captcha, "secret").andExpect(content().string(containsString("注册成功")));

        User user = userRepository.findByEmail("alice@example.com").orElseThrow();
        assertThat(user.isEnabled()).isFalse();
        assertThat(new BCryptPasswordEncoder().matches("secret", user.getPassword())).isTrue();
        String link = URI.create(mailed()).getPath();
        assertThat(link).startsWith("/account/email/activate/");

        assertThat(activate(link)).contains("账户激活成功");
        assertThat(userRepository.findById(user.getId()).orElseThrow().isEnabled()).isTrue();
        assertThat(activate(link)).contains("Invalid code");
    }

    @Test
    void rejectedLogonReturnsFormWithFieldError() throws Exception {
        userRepository.save(user("taken@example.com"));
        long users = userRepository.count();
        MockHttpSession session = captchaSession();
        String captcha = (String) session.getAttribute("captcha");
        logon(session, "taken@example.com", captcha, "secret").andExpect(model().attributeHasFieldErrorCode("object", "email", "Username.exist"));
        logon(session, "bob@example.com", captcha + "x", "secret").andExpect(model().attributeHasFieldErrorCode("object", "captcha", "Captcha"));
        logon(session, "bob@example.com", captcha, "other").andExpect(model().attributeHasFieldErrorCode("object", "passwordConfirm", "PasswordConfirm"))
                .andExpect(content().string(containsString("两次输入的密码不一致")));
        session.setAttribute("captchaDate", new Date(System.currentTimeMillis() - 61000));
        logon(session, "bob@example.com", captcha, "secret").andExpect(model().attributeHasFieldErrorCode("object", "captcha", "Captcha.expired"));
        assertThat(userRepository.count()).isEqualTo(users);
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

    @Test
    void resetMailsPasswordCodeOnlyToKnownEmail() throws Exception {
        mockMvc.perform(post("/account/email/reset").param("email", "nobody@example.com"))
                .andExpect(model().attributeHasFieldErrorCode("object", "email", "Email.notExist"));
        User user = userRepository.save(user("carol@example.com"));
        mockMvc.perform(post("/account/email/reset").param("email", "carol@example.com"))
                .andExpect(content().string(containsString("密码重置邮件已发送")));

        String id = mailed();
        Code code = codeService.findOne(id).orElseThrow();
        assertThat(code.getType()).isEqualTo(Code.Type.PASSWORD);
        assertThat(code.getUserId()).isEqualTo(user.getId());
        assertThat(activate("/account/email/activate/" + id)).contains("Invalid code");
    }

    @Test
    void unknownOrExpiredCodeIsRefused() throws Exception {
        assertThat(activate("/account/email/activate/unknown")).contains("Invalid code");
        Code code = codeService.nextActivateCode(userRepository.save(user("dave@example.com")).getId());
        // The timestamp is changed on the returned entity and saved again, because
        // nextActivateCode has already persisted it.
        code.setCreated(new Date(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        codeRepository.save(code);
        assertThat(activate("/account/email/activate/" + code.getId())).contains("Expired code");
    }

    private User user(String email) {
        // Builds an unsaved user with a random id and the given email; callers save it themselves.
        User user = userService.next();
        user.setEmail(email);
        return user;
    }
}
