/*
 * Reads the command and the texts from the non-option arguments, so Spring --key=value options can
 * be passed alongside them. It prints each result through SpringEncryptUtils and closes the
 * context when it is done.
 */
package cn.belrilia.encrypt.example;

import cn.belrilia.encrypt.spring.utils.SpringEncryptUtils;

import java.util.List;
import java.util.function.UnaryOperator;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用
 * 用法：encrypt TEXT... 或 decrypt TEXT...，每行输出一个结果
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // try-with-resources closes the context on exit, which runs the shutdown listener even
        // after the usage message.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            List<String> words = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            // With no arguments the command is empty and falls to the usage message.
            String command = words.isEmpty() ? "" : words.get(0);
            UnaryOperator<String> operation = switch (command) {
                case "encrypt" -> SpringEncryptUtils::encrypt;
                case "decrypt" -> SpringEncryptUtils::decrypt;
                default -> null;
            };
            if (operation == null) {
                System.out.println("usage: encrypt TEXT... | decrypt TEXT...");
                return;
            }
            // Texts are processed in order, one output line each; a command with no texts prints
            // nothing.
            words.subList(1, words.size()).forEach(text -> System.out.println(operation.apply(text)));
        }
    }
}
