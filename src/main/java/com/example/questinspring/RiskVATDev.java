/*
 * Reads the classpath resource testdata/rule.json, deserializes it with Jackson into RuleFromJson
 * and prints the raw text. The static block fills props from db/db.properties when the class
 * initializes, before main runs, and a read failure there stops class initialization.
 */
package com.example.questinspring;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;

public class RiskVATDev {
    private static final Properties props = new Properties();

    static {
        try (InputStream input = ClassLoader.getSystemResourceAsStream("db/db.properties")) {
            System.out.println("Начинаем загружать properties");
            props.load(input);
            System.out.println("Закончили загружать properties");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        RiskVATDev main = new RiskVATDev();
        ObjectMapper objectMapper = new ObjectMapper();
        FileReader fr = new FileReader(main.getStingFromPath("testdata/rule.json"));
        Scanner scan = new Scanner(fr);
        StringBuilder sb = new StringBuilder();
        // Lines are joined without separators, which JSON tolerates because whitespace between
        // tokens carries no meaning.
        while (scan.hasNextLine()) {
            sb.append(scan.nextLine());
        }
        scan.close();
        RuleFromJson ruleFromJson = objectMapper.readValue(sb.toString(), RuleFromJson.class);
        System.out.println(sb.toString());
    }

    /**
     * A missing resource makes requireNonNull throw, and the returned path is usable only when the
     * resource is a plain file, not an entry inside a jar.
     */
    private String getStingFromPath(String s) {
        File file = new File(URI.create(Objects.requireNonNull(
                getClass().getClassLoader().getResource(s)).toString()));
        return file.toString();
    }
}
