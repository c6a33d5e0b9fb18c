/*
 * Serves the email account pages: a signup form whose POST checks the captcha, its age and the
 * password match, then stores a disabled user with a BCrypt hash and mails an activation code; a
 * reset form whose POST mails a password code to an existing address; and the activation link that
 * enables the user. Each POST records every field error in the BindingResult before deciding, and
 * returns the same form view with the submitted form if any error exists. Codes are created inside
 * the mail callback, and their id replaces ${link} in the configured or default mail body.
 * Failures after validation are caught and shown on the shared result page with the exception
 * message.
 */
package com.jallerix.module.regist;

import com.jallerix.framework.code.Code;
import com.jallerix.framework.code.CodeService;
import com.jallerix.framework.message.EmailService;
import com.jallerix.framework.message.MessageConfig;
import com.jallerix.framework.user.User;
import com.jallerix.framework.view.common.LinkView;
import com.jallerix.framework.view.common.ResultView;
import com.jallerix.framework.web.JALLERIXController;

import java.util.Date;
import java.util.Objects;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttribute;
import org.springframework.web.servlet.ModelAndView;

/**
 * Email注册模块所需要的控制器
 *
 * <ul>
 *     <li>{@link #logon()}显示一个注册表单</li>
 *     <li>{@link #logonEmailPost(String, Date, AccountEmailLogonForm, BindingResult)}对用户从表单中提交的数据进行校验,如果成功则注册一个用户
 *     并且发送一封邮件通知,如果失败则提示错误信息</li>
 *     <li>{@link #reset()}显示重置密码的表单</li>
 *     <li>{@link #resetEmailPost(AccountEmailResetForm, BindingResult)}校验用户提交的表单数据,如果成功则
 *     发送一封重置密码邮件,如果失败则提示错误信息</li>
 *     <li>{@link #activateEdit(String)}当用户点击激活邮件中的链接时,此方法被调用,验证此验证码是否激活码,如果成功则激活用户,
 *     如果失败则显示错误信息</li>
 * </ul>
 */
@Controller
@RequestMapping("/account/email/")
@RequiredArgsConstructor
public class EmailRegisterModuleController extends JALLERIXController {

    /**
     * Final, so Lombok's generated constructor injects it; it sends both the activation and the
     * reset mails.
     */
    private final EmailService emailService;

    /**
     * Creates the activation and password codes whose ids go into mail links, and finds, checks
     * and removes them when a link is used.
     */
    private final CodeService codeService;

    /**
     * 显示注册表单
     *
     * @return Email注册表单
     */
    @GetMapping("logon")
    public ModelAndView logon() {
        // Starts with an empty form; the POST handler returns this same view with the submitted
        // form when validation fails.
        return nextForm("logon", new AccountEmailLogonForm()).build();
    }

    /**
     * 校验用户提交的表单数据,如果数据有效则注册一个用户,并且发送一封用于激活操作的验证码邮件<br>
     * <p>
     * 如果数据无效则返回表单并且提示哪一部分数据无效
     *
     * @param sessionCaptcha 这一部分应该由spring自动填充,默认把是session中的名称为captcha的参数封装为本方法的参数
     * @param sessionTime    这一部分应该由spring自动填充,默认把是session中的名称为captchaDate的参数封装为本方法的参数
     * @param logonForm      Email注册表单请求参数包装类
     * @param bindingResult  包含了表单校验后的错误信息
     * @return 如果表单数据校验有效,则返回一个注册成功提示页面
     */
    @PostMapping("logon")
    public ModelAndView logonEmailPost(@SessionAttribute("captcha") String sessionCaptcha,
                                       @SessionAttribute("captchaDate") Date sessionTime,
                                       @Valid @ModelAttribute("object") AccountEmailLogonForm logonForm,
                                       BindingResult bindingResult) {

        // 校验用户名不能重复
        if (userService.findByEmail(logonForm.getEmail()).isPresent()) {
            // rejectValue only records the error and does not return, so every check below still
            // runs and the form shows all problems at once.
            bindingResult.rejectValue("email", "Username.exist");
        }

        // 校验验证码是否正确
        if (!StringUtils.equalsIgnoreCase(sessionCaptcha, logonForm.getCaptcha())) {
            // The comparison ignores case, so a captcha of aB3x typed as AB3X passes.
            bindingResult.rejectValue("captcha", "Captcha");
        }

        // 验证码时间最长是1分钟
        if ((System.currentTimeMillis() - sessionTime.getTime()) > 60 * 1000) {
            // The limit is 60 * 1000 = 60000 ms: a captcha stored 61 s ago gives 61000 > 60000 and
            // is rejected, while one exactly 60000 ms old still passes.
            bindingResult.rejectValue("captcha", "Captcha.expired");
        }

        // 密码一致
        if (!Objects.equals(logonForm.getPassword(), logonForm.getPasswordConfirm())) {
            // Objects.equals compares the two typed passwords; a mismatch is attached to the
            // confirm field so the message appears beside it.
            bindingResult.rejectValue("passwordConfirm", "PasswordConfirm");
        }

        // Besides the manual checks above, this also covers the annotation errors that @Valid put
        // into the same BindingResult.
        if (bindingResult.hasErrors()) {

            // 有错误则回到表单提交一页
            return nextForm("logon", logonForm).build();
        } else {

            // Anything thrown while creating the user or sending the mail ends in the catch below,
            // and its message is shown on the failure page.
            try {

                // 创建用户
                userService.create(() -> {
                    // The supplier builds the new user from next() plus the form data, and create
                    // receives it.
                    User user = userService.next();
                    user.setEmail(logonForm.getEmail());
                    // Only the BCrypt hash is stored, never the typed password; each call builds a
                    // new encoder with its default settings.
                    user.setPassword(new BCryptPasswordEncoder().encode(logonForm.getPassword()));
                    user.setAccountNonExpired(true);
                    user.setAccountNonLocked(true);
                    user.setCredentialsNonExpired(true);
                    // The account starts disabled, and only activateEdit sets it to enabled once
                    // the mailed activation code is used.
                    user.setEnabled(false);
                    return user;
                }).ifPresent(user -> {

                    // 创建成功则发送激活邮件
                    emailService.send(mimeMessageHelper -> {

                        // 创建一个激活验证码
                        Code code = codeService.nextActivateCode(user.getId());

                        // 邮件标题
                        String subject = systemConfigService.getString(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_SUBJECT)
                                .orElse(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_SUBJECT_DEFAULT_VALUE);

                        // 邮件内容
                        String content = systemConfigService.getString(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_CONTENT)
                                .orElse(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_ACTIVATE_CONTENT_DEFAULT_VALUE);

                        // 邮件内容激活链接动态替换
                        content = content.replaceAll("\\$\\{link}", code.getId());

                        // 写入邮件
                        mimeMessageHelper.setTo(user.getEmail());
                        mimeMessageHelper.setSubject(subject);
                        // The body is set as plain text, with ${link} already replaced by the code
                        // id.
                        mimeMessageHelper.setText(content);
                    });
                });

                // Built only after create and send returned without throwing; it points the user
                // to the login page.
                return builder("jallerix-frontend-result")
                        .addObject(ResultView.builder()
                                .title("注册成功")
                                .comments("激活邮件已经发送到您的邮件，请前往激活")
                                .linkView(LinkView.builder()
                                        .title("现在去登录")
                                        .href("/login")
                                        .build())
                                .build())
                        .build();
            } catch (Exception e) {
                // The exception message becomes the page comment, so any text from create or send
                // reaches the user as it is.
                return builder("jallerix-frontend-result")
                        .addObject(ResultView.builder()
                                .title("注册失败")
                                .comments(e.getMessage())
                                .linkView(LinkView.builder()
                                        .title("返回登录")
                                        .href("/login")
                                        .build())
                                .build())
                        .build();
            }
        }
    }

    /**
     * 显示重置密码的表单
     *
     * @return 重置密码表单
     */
    @GetMapping("reset")
    public ModelAndView reset() {
        // Shows an empty reset form; a failed POST shows the same view with the submitted values.
        return nextForm("reset", new AccountEmailResetForm()).build();
    }

    /**
     * 校验用户从表单中提交的数据,如果数据有效则发送一封包含重置链接的密码重置邮件<br>
     * <p>
     * 如果数据无效则返回表单,并且提示哪一部分数据无效
     *
     * @param resetForm     修改密码表单,包含了用户在重置密码表单中提交的数据
     * @param bindingResult 验证结果
     * @return 数据无效时返回重置密码表单,否则返回邮件发送结果页面
     */
    @PostMapping("reset")
    public ModelAndView resetEmailPost(@Valid @ModelAttribute("object") AccountEmailResetForm resetForm,
                                       BindingResult bindingResult) {

        // Email必须已存在
        if (!userService.findByEmail(resetForm.getEmail()).isPresent()) {
            // The reverse of the signup check: the address must already belong to a user before a
            // reset mail is sent.
            bindingResult.rejectValue("email", "Email.notExist");
        }

        // This catches both this email check and any annotation errors from @Valid on the reset
        // form.
        if (bindingResult.hasErrors()) {

            // 有错误则回到重置密码表单
            return nextForm("reset", resetForm).build();
        } else {

            // The second lookup, and the User not exist exception it can throw, fall under the
            // catch, so a user who is gone by now leads to the failure page.
            try {

                // 根据Mail查询用户是否存在,不存在本方法不会执行到这一步,尝试获取此用户会显得有些多余
                User user = userService.findByEmail(resetForm.getEmail()).orElseThrow(() -> new Exception("User not exist"));

                // 发送重置密码邮件
                emailService.send(mimeMessageHelper -> {

                    // 创建一个用于重置密码的验证码
                    Code code = codeService.nextPasswordCode(user.getId());

                    // 邮件标题
                    String subject = systemConfigService.getString(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_SUBJECT)
                            .orElse(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_SUBJECT_DEFAULT_VALUE);

                    // 邮件内容
                    String content = systemConfigService.getString(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_CONTENT)
                            .orElse(MessageConfig.SYSTEM_CONFIG_MESSAGE_EMAIL_ACCOUNT_RESET_CONTENT_DEFAULT_VALUE);

                    // 邮件中链接替换
                    content = content.replaceAll("\\$\\{link}", code.getId());

                    // 写入邮件
                    mimeMessageHelper.setTo(user.getEmail());
                    mimeMessageHelper.setSubject(subject);
                    // The subject and body come from system config when set, otherwise from the
                    // default values in MessageConfig.
                    mimeMessageHelper.setText(content);
                });

                // Reached only if send returned without throwing; the page tells the user to open
                // the mailed reset link.
                return builder("jallerix-frontend-result")
                        .addObject(ResultView.builder()
                                .title("密码重置邮件已发送")
                                .comments("请前往您的邮件点击重置链接已重置密码")
                                .linkView(LinkView.builder()
                                        .title("现在去登录")
                                        .href("/login")
                                        .build())
                                .build())
                        .build();
            } catch (Exception e) {
                // The exception text, such as User not exist, is shown as the page comment.
                return builder("jallerix-frontend-result")
                        .addObject(ResultView.builder()
                                .title("密码重置邮件发送失败")
                                .comments(e.getMessage())
                                .linkView(LinkView.builder()
                                        .title("返回登录")
                                        .href("/login")
                                        .build())
                                .build())
                        .build();
            }
        }
    }

    /**
     * 当用户点击发送到邮件中的链接时会调用本方法,本方法验证验证码的有效性,如果有效则激活用户,并且删除此激活验证码,
     * 如果无效则显示错误信息
     *
     * @param id 验证码id
     * @return 账户激活结果页面
     */
    @GetMapping("/activate/{id}")
    public ModelAndView activateEdit(@PathVariable String id) {

        // All failures, including the thrown messages below, end in one catch and are shown on the
        // result page.
        try {

            // 验证码的完整性校验
            if (codeService.isInvalidCode(id)) {
                // The checks run in order: the code must pass isInvalidCode, then exist, then be
                // of the activation type, and each failure throws a message that the catch below
                // shows.
                throw new Exception("Expired code");
            }

            // 查询该验证码
            Code code = codeService.findOne(id).orElseThrow(() -> new Exception("Invalid code"));

            // 验证码类型有效
            if (!code.getType().equals(Code.Type.ACTIVATE)) {
                // This stops a password code's id, if used at this URL, from activating an
                // account.
                throw new Exception("Invalid code");
            }

            // 用户激活并删除验证码
            userService.update(code.getUserId(), user -> {
                // Setting enabled and removing the code both run in the same update callback, for
                // the user who owns the code.
                user.setEnabled(true);
                codeService.remove(code);
            });

            // The success page invites the user to log in now that the account is enabled.
            return builder("jallerix-frontend-result")
                    .addObject(ResultView.builder()
                            .title("账户激活成功")
                            .comments("现在可以登录您的账户了")
                            .linkView(LinkView.builder()
                                    .title("现在去登录")
                                    .href("/login")
                                    .build())
                            .build())
                    .build();
        } catch (Exception e) {
            // The failure page links to the reset form rather than to login, so the user can get a
            // new mail from there.
            return builder("jallerix-frontend-result")
                    .addObject(ResultView.builder()
                            .title("账户激活失败")
                            .comments(e.getMessage())
                            .linkView(LinkView.builder()
                                    .title("重新发送邮件")
                                    .href("/account/email/reset")
                                    .build())
                            .build())
                    .build();
        }
    }
}
