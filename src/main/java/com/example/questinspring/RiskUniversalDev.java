/*
 * Runs a risk check over two tables with a local Spark session and writes the rows that carry a
 * loss to two output locations. Settings load once from a class-path properties file, then main
 * builds the Hive database and tables from tab-separated class-path resources and reads a join
 * rule from JSON. It turns the rule's joins into one SQL join and lets RuleFromJson.applyTo
 * compute a loss for each joined row. Rows with a non-zero loss are cut to three columns, shown,
 * saved as JSON lines and saved again as one pretty-printed JSON array.
 */
package com.example.questinspring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.StructType;

@SuppressWarnings("Convert2Lambda")
public class RiskUniversalDev {
    /**
     * Filled once by the static initializer and read by main and initAndPopulateDb for the
     * database name, table DDL, input resources and output paths.
     */
    private static final Properties props = new Properties();


    static {
        // The file is looked up on the system class path, so it must be packaged under db/. An
        // IOException becomes unchecked and class initialization fails.
        try (InputStream input = ClassLoader.getSystemResourceAsStream("db/db.properties")) {
            System.out.println("Начинаем загружать properties");
            props.load(input);
            System.out.println("Закончили загружать properties");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        RiskUniversalDev main = new RiskUniversalDev();
        System.out.println("Создаём spark сессию");
        // Hive support is needed so that saveAsTable creates tables that spark.read().table and
        // spark.sql can later find by name.
        SparkSession spark = SparkSession.builder()
                .master("local")
                .appName("RiskVAT")
                .enableHiveSupport()
                .getOrCreate();
        System.out.println("Создали spark сессию");

        // The tables must exist before the rule's table names are resolved below.
        main.initAndPopulateDb(spark);
        System.out.println("Подготовка закончена");
        ObjectMapper objectMapper = new ObjectMapper();
        // Lines are joined with no separator, which JSON tolerates because line breaks between
        // tokens are only whitespace.
        FileReader fr = new FileReader(main.getStingFromPath("testdata/rule.json"));
        Scanner scan = new Scanner(fr);
        StringBuilder sb = new StringBuilder();
        while (scan.hasNextLine()) sb.append(scan.nextLine());
        scan.close();
        System.out.println("Читаем правило из файла");

        RuleFromJson ruleFromJson = objectMapper.readValue(sb.toString(), RuleFromJson.class);
        List<RuleFromJson.Join> joins = ruleFromJson.getJoins();
        // Only the first join gives the table names and join type; later entries add just their
        // column pair. An empty joins list fails here.
        RuleFromJson.Join firstJoin = joins.get(0);
        String table1 = firstJoin.getTable_left();
        String table2 = firstJoin.getTable_right();
        String join = firstJoin.getType().toUpperCase();
        String firstCondition = "ON t1." + firstJoin.getEntity_left() + " = t2." + firstJoin.getEntity_right();
        // The buffer is reused to hold extra conditions. For a second join on year it becomes "
        // AND t1.year = t2.year"; with a single join it stays empty.
        sb.delete(0, sb.length());
        for (int i = 1; i < joins.size(); i++) {
            sb.append(" AND t1.");
            sb.append(joins.get(i).getEntity_left());
            sb.append(" = t2.");
            sb.append(joins.get(i).getEntity_right());
        }
        String[] table1Columns = spark.read().table(table1).columns();
        Map<String, String> table1ColumnsMap = new HashMap<>();
        for (String s : table1Columns) {
            table1ColumnsMap.put(s, s);
        }
        // Join keys of t1 are renamed t1_<key>, so fid becomes "t1.fid AS t1_fid" and does not
        // clash with t2's fid from t2.*.
        for (RuleFromJson.Join j : joins) {
            table1ColumnsMap.put(j.getEntity_left(), "t1." + j.getEntity_left() + " AS t1_" + j.getEntity_left());
        }
        // HashMap order decides the order of t1's columns in the result, not the table's own
        // order.
        String selectFromTable1 = String.join(", ", table1ColumnsMap.values());
        String table1JoinTable2Sql = "SELECT " + selectFromTable1 + ", t2.* FROM " + table1 + " t1 " + join + " JOIN " + table2 + " t2 " + firstCondition + sb;
        System.out.println("Выполняем объединение двух таблиц");
        Dataset<Row> joinTable1Table2 = spark.sql(table1JoinTable2Sql);
        System.out.println("Применяем правило");
        // Spark serializes this closure, including ruleFromJson, to run it per row. The loss is
        // appended as the last field to match the column added to the schema below.
        JavaRDD<Row> rowsWithLoss = joinTable1Table2.javaRDD().map(row -> {
            Decimal loss = ruleFromJson.applyTo(row);
            Object[] values = new Object[row.length() + 1];
            for (int i = 0; i < row.length(); i++) {
                values[i] = row.get(i);
            }
            values[row.length()] = loss;
            return RowFactory.create(values);
        });
        System.out.println("Создаём и фильтруем таблицу со столбцом потерь");
        // The loss column is decimal(38,0), i.e. scale 0, and sits last, matching the value
        // position set in the map step.
        StructType schemaWithLoss = joinTable1Table2.schema().add("loss", DataTypes.createDecimalType(38, 0));
        Dataset<Row> joinTable1Table2WithLoss = spark.createDataFrame(rowsWithLoss, schemaWithLoss);

        // compareTo ignores scale, so a loss of 0 or 0.00 is dropped alike.
        Dataset<Row> filtered = joinTable1Table2WithLoss.filter((FilterFunction<Row>) row -> {
            return row.getDecimal(row.fieldIndex("loss")).compareTo(BigDecimal.ZERO) != 0;
        });
        // Each name must resolve to a single column of the join; an unprefixed join key name
        // refers to t2's copy, since t1's was renamed.
        Dataset<Row> haveRisk = filtered.select(functions.col("fid"), functions.col("year"), functions.col("quarter")); // только 3 колонки
        System.out.println("Выводим результат:");
        haveRisk.show();

        System.out.println("Сохраняем результат в первый файл");
        // Writes a folder of JSON-lines part files, replacing any earlier output.
        haveRisk.write().format("json").mode("overwrite").save(props.getProperty("outputFolder.lineFormat"));
        System.out.println("Сохраняем результат во второй файл");
        ObjectMapper mapper = new ObjectMapper();
        // The whole result is collected to the driver and each row's JSON text is parsed back into
        // a map, so the second file holds one JSON array.
        List<Map<String, Object>> collect = haveRisk.toJSON()
                .collectAsList()
                .stream()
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
     * Creates the database if absent and loads each tab-separated resource with a header row,
     * using the DDL schema from the properties, into a table that overwrite mode replaces on every
     * run.
     */
    private void initAndPopulateDb(SparkSession spark) {
        System.out.println("Выполняем запрос на создание базы");
        spark.sql(String.format("CREATE DATABASE IF NOT EXISTS %s", props.getProperty("db.name")));
        StructType schema1 = StructType.fromDDL(props.getProperty("db.table1.ddl"));
        StructType schema2 = StructType.fromDDL(props.getProperty("db.table2.ddl"));

        System.out.println("Создаем и заполняем первую таблицу");
        spark.read().option("header", true).option("delimiter", "\t").schema(schema1)
                .csv(getStingFromPath(props.getProperty("db.populateTable1.Dev"))).write().option("hive.table.name", props.getProperty("db.table1.name")).mode("overwrite")
                .saveAsTable(props.getProperty("db.name.table1.name"));
        System.out.println("Создаем и заполняем вторую таблицу");
        spark.read().option("header", true).option("delimiter", "\t").schema(schema2)
                .csv(getStingFromPath(props.getProperty("db.populateTable2.Dev"))).write().option("hive.table.name", props.getProperty("db.table2.name")).mode("overwrite")
                .saveAsTable(props.getProperty("db.name.table2.name"));
    }

    /**
     * Turns Jackson's checked exception into an unchecked one so the parse can run inside a stream
     * lambda. Null content throws NullPointerException with a message.
     */
    private <T> T readWithoutException(ObjectMapper mapper, String content, TypeReference<T> valueTypeRef) {
        Objects.requireNonNull(content, "content must not be null");
        try {
            return mapper.readValue(content, valueTypeRef);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves a class-path resource to a file-system path. A missing resource throws
     * NullPointerException, and File(URI) accepts only file: URIs, so a resource inside a jar is
     * rejected.
     */
    private String getStingFromPath(String s) {
        File file = new File(URI.create(Objects.requireNonNull(this.getClass().getClassLoader().getResource(s)).toString()));
        return file.toString();
    }
}
