/*
 * Runs a local Spark job that creates a database and tables, loads two data files, joins the
 * tables on fid, year and quarter, and keeps the keys of rows matching a fixed date-and-amount
 * rule. The keys are printed, saved by Spark as line-delimited JSON, then collected and saved
 * again as one pretty-printed JSON array. All paths and names come from props, which the static
 * block loads at class initialization.
 */
package com.example.questinspring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

public class RiskVATProd {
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

    public static void main(String[] args) {
        RiskVATProd main = new RiskVATProd();

        System.out.println("Создаём spark сессию");
        // master("local") keeps the whole job in this JVM, and Hive support lets the CREATE
        // DATABASE and LOAD DATA statements run against a metastore.
        SparkSession spark = SparkSession.builder().master("local").appName("RiskVAT").enableHiveSupport().getOrCreate();
        System.out.println("Создали spark сессию");

        // Must run before the join query, which reads the tables this call creates and fills.
        main.initAndPopulateDbWithSpark(spark);

        Dataset<Row> joinTable1Table3 = spark.sql("SELECT t1.fid, t1.year, t1.quarter, date_creation, date_receipt, s120_3, s40 FROM tmp_tos.vsa_nd_nds_r1 t1 INNER JOIN tmp_tos.vsa_nd_nds_r3 t2 ON t1.fid = t2.fid AND t1.year = t2.year AND t1.quarter = t2.quarter");
        System.out.println("Создали Dataset c объединённой таблицей");
        //rule 1
        Column dateCreationCol = functions.col("date_creation");
        Column dateReceiptCol = functions.col("date_receipt");
        // Both amounts are cast to decimal with scale 0, so comparison and subtraction are numeric
        // and match the BigDecimal literals, and fractional parts are not kept.
        Column s120_3 = functions.col("s120_3").cast("decimal(38,0)");
        Column s40Col = functions.col("s40").cast("decimal(38,0)");
        // loss is 1000 only when creation precedes receipt, s120_3 is below s40 and the gap is
        // under 5000; for example s40 7000 and s120_3 4000 leave a gap of 3000, giving 1000. Any
        // other row, including one where a null makes the condition null, gets 0.
        Dataset<Row> datasetWithRule = joinTable1Table3.withColumn("loss",
                functions.when(dateCreationCol.lt(dateReceiptCol)
                        .and(s120_3.lt(s40Col))
                        .and(
                                s40Col.minus(s120_3).lt(new BigDecimal("5000"))), new BigDecimal("1000")).otherwise(BigDecimal.ZERO));
        // The cast selects the FilterFunction overload of filter, which is Serializable; rows with
        // loss 0 are dropped, and loss is never null because otherwise supplies 0.
        Dataset<Row> filtered = datasetWithRule.filter((FilterFunction<Row>) row -> {
            return row.getDecimal(row.fieldIndex("loss")).compareTo(BigDecimal.ZERO) != 0;
        });
        Dataset<Row> haveRisk = filtered.select(functions.col("fid"), functions.col("year"), functions.col("quarter"));
        System.out.println("Создали Dataset с готовым результатом");

        System.out.println("Выводим результат:");
        haveRisk.show();

        System.out.println("Сохраняем результат в первый файл");
        // Spark writes a folder of part files with one JSON object per line, replacing earlier
        // output.
        haveRisk.write().format("json").mode("overwrite").save(props.getProperty("outputFolder.lineFormat"));
        System.out.println("Сохраняем результат во второй файл");
        ObjectMapper mapper = new ObjectMapper();
        // Every result row is pulled into driver memory, each JSON line is parsed back into a map,
        // and the list is written as one array.
        List<Map<String, Object>> collect = haveRisk.toJSON().collectAsList().stream()
                .map(json -> main.readWithoutException(mapper, json, new TypeReference<Map<String, Object>>() {
                }))
                .collect(Collectors.toList());
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(new File(props.getProperty("outputFolder.mapFormat")), collect);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("Закончили выполнение программы, можно проверять результат в папке output");
        spark.stop();
    }

    /**
     * Creates the database named by db.name, runs the script named by db.sql.initDB, then
     * overwrites both tables from the files named by the Prod properties.
     */
    private void initAndPopulateDbWithSpark(SparkSession spark) {
        System.out.println("Зашли в метод initAndPopulateDbWithSpark и выполняем запрос на создание базы");
        spark.sql(String.format("CREATE DATABASE IF NOT EXISTS %s", props.getProperty("db.name")));

        String initDBQuery;
        try (InputStream input = getClass().getClassLoader().getResourceAsStream(props.getProperty("db.sql.initDB"))) {
            System.out.println("Читаем файл sql запросов на создание таблиц");
            initDBQuery = IOUtils.toString(Objects.requireNonNull(input), StandardCharsets.UTF_8);
            System.out.println("Создали строку sql запросов на создание таблиц");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Each piece gets its semicolon back after the split, so statements in the script must not
        // hold semicolons inside literals or comments. Trailing whitespace is trimmed first, so a
        // final semicolon leaves no empty piece.
        String[] queries = initDBQuery.trim().split(";");
        for (String s : queries) {
            s += ";";
            spark.sql(s);
        }
        System.out.println("Создали таблицы в базе данных");
        // OVERWRITE replaces whatever the table held, so a rerun does not duplicate rows.
        String loadTable1SQL = "LOAD DATA LOCAL INPATH '"
                + props.getProperty("db.sql.populateTable1.Prod")
                + "' OVERWRITE INTO TABLE  tmp_tos.vsa_nd_nds_r1;";

        String loadTable2SQL = "LOAD DATA LOCAL INPATH '"
                + props.getProperty("db.sql.populateTable2.Prod")
                + "' OVERWRITE INTO TABLE  tmp_tos.vsa_nd_nds_r3;";
        System.out.println("Выполняем - " + loadTable1SQL);
        spark.sql(loadTable1SQL);
        System.out.println("Выполняем - " + loadTable2SQL);
        spark.sql(loadTable2SQL);
        System.out.println("Заполнили таблицы в базе данных");
    }

    /**
     * Turns Jackson's checked parse exception into an unchecked one so the call can sit inside the
     * stream lambda.
     */
    private <T> T readWithoutException(ObjectMapper mapper, String content, TypeReference<T> valueTypeRef) {
        Objects.requireNonNull(content, "content must not be null");
        try {
            return mapper.readValue(content, valueTypeRef);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

}
