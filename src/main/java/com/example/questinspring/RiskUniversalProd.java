/*
 * Computes a loss for each row of a join of two Hive tables with a local Spark session and writes
 * the rows with a loss to two outputs. Properties and the rule come from fixed absolute paths
 * under /app/db, and the input files are plain paths from the properties. main creates and fills
 * the tables, builds one SQL join from the rule, appends the loss from RuleFromJson.applyTo, keeps
 * non-zero losses and selects the columns listed in output.columns. The result is shown, saved as
 * JSON lines and saved again as a pretty-printed JSON array.
 */
package com.example.questinspring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.StructType;

@SuppressWarnings("Convert2Lambda")
public class RiskUniversalProd {
    /**
     * Loaded once at class initialization and shared by main and initAndPopulateDb for table DDL,
     * input paths, output columns and output paths.
     */
    private static final Properties props = new Properties();


    static {
        // A missing or unreadable file throws, which is rethrown unchecked and stops class
        // initialization.
        try (FileInputStream input = new FileInputStream("/app/db/db.properties")) {
            System.out.println("Начинаем загружать properties");
            props.load(input);
            System.out.println("Закончили загружать properties");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        RiskUniversalProd main = new RiskUniversalProd();
        System.out.println("Создаём spark сессию");
        // Hive support lets saveAsTable create tables that spark.sql and spark.read().table can
        // find by name later in main.
        SparkSession spark = SparkSession.builder()
                .master("local")
                .appName("RiskVAT")
                .enableHiveSupport()
                .getOrCreate();
        System.out.println("Создали spark сессию");

        // Tables have to exist before the rule's table names are used in the SQL below.
        main.initAndPopulateDb(spark);
        System.out.println("Подготовка закончена");
        ObjectMapper objectMapper = new ObjectMapper();
        FileReader fr = new FileReader("/app/db/rule.json");
        Scanner scan = new Scanner(fr);
        StringBuilder sb = new StringBuilder();
        while (scan.hasNextLine()) sb.append(scan.nextLine());
        scan.close();
        System.out.println("Читаем правило из файла");

        RuleFromJson ruleFromJson = objectMapper.readValue(sb.toString(), RuleFromJson.class);
        List<RuleFromJson.Join> joins = ruleFromJson.getJoins();

        // Table names and join type come only from the first join; other entries supply just their
        // column pair. An empty list fails here.
        RuleFromJson.Join firstJoin = joins.get(0);
        String table1 = firstJoin.getTable_left();
        String table2 = firstJoin.getTable_right();
        String join = firstJoin.getType().toUpperCase();
        String firstCondition = "ON t1." + firstJoin.getEntity_left() + " = t2." + firstJoin.getEntity_right();
        // The cleared buffer now collects the remaining conditions, e.g. " AND t1.year = t2.year"
        // for a second join on year; one join leaves it empty.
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
        // Each join key of t1 is aliased t1_<key>, so "t1.fid AS t1_fid" cannot collide with fid
        // in t2.*.
        for (RuleFromJson.Join j : joins) {
            table1ColumnsMap.put(j.getEntity_left(), "t1." + j.getEntity_left() + " AS t1_" + j.getEntity_left());
        }
        // The select list follows HashMap iteration order, not t1's column order.
        String selectFromTable1 = String.join(", ", table1ColumnsMap.values());
        String table1JoinTable2Sql = "SELECT " + selectFromTable1 + ", t2.* FROM " + table1 + " t1 " + join + " JOIN " + table2 + " t2 " + firstCondition + sb;
        System.out.println("Выполняем объединение двух таблиц");
        Dataset<Row> joinTable1Table2 = spark.sql(table1JoinTable2Sql);
        System.out.println("Применяем правило");
        // The closure, with ruleFromJson, is serialized by Spark and run per row. Copying all
        // fields and putting the loss last keeps positions aligned with the schema built below.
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
        // The new decimal(38,0) column is appended last so its index equals the position filled in
        // the map step.
        StructType schemaWithLoss = joinTable1Table2.schema().add("loss", DataTypes.createDecimalType(38, 0));
        Dataset<Row> joinTable1Table2WithLoss = spark.createDataFrame(rowsWithLoss, schemaWithLoss);

        // compareTo ignores scale, so zero losses at any scale are removed.
        Dataset<Row> filtered = joinTable1Table2WithLoss.filter((FilterFunction<Row>) row -> {
            return row.getDecimal(row.fieldIndex("loss")).compareTo(BigDecimal.ZERO) != 0;
        });
        // Names are split on single spaces, e.g. "fid year quarter" gives three columns; each must
        // match exactly one column of the join, where t1's join keys are named t1_<key>.
        String[] stringColumns = props.getProperty("output.columns").split(" ");
        Column[] columnsForOutput = main.columnsFromString(stringColumns);
        Dataset<Row> haveRisk = filtered.select(columnsForOutput);
        System.out.println("Выводим результат:");
        haveRisk.show();

        System.out.println("Сохраняем результат в первый файл");
        // Output is a folder of JSON-lines part files that overwrite mode replaces.
        haveRisk.write().format("json").mode("overwrite").save(props.getProperty("outputFolder.lineFormat"));
        System.out.println("Сохраняем результат во второй файл");
        ObjectMapper mapper = new ObjectMapper();
        // All rows are collected to the driver and each JSON line is parsed back into a map,
        // producing one list written as a single JSON array.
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
     * Creates the database if needed, then reads each tab-separated file with a header row using
     * the DDL schema from the properties and saves it as a table, replaced on every run.
     */
    private void initAndPopulateDb(SparkSession spark) {
        System.out.println("Выполняем запрос на создание базы");
        spark.sql(String.format("CREATE DATABASE IF NOT EXISTS %s", props.getProperty("db.name")));
        StructType schema1 = StructType.fromDDL(props.getProperty("db.table1.ddl"));
        StructType schema2 = StructType.fromDDL(props.getProperty("db.table2.ddl"));

        System.out.println("Создаем и заполняем первую таблицу");
        spark.read().option("header", true).option("delimiter", "\t").schema(schema1)
                .csv(props.getProperty("db.populateTable1.Prod")).write().option("hive.table.name", props.getProperty("db.table1.name")).mode("overwrite")
                .saveAsTable(props.getProperty("db.name.table1.name"));
        System.out.println("Создаем и заполняем вторую таблицу");
        spark.read().option("header", true).option("delimiter", "\t").schema(schema2)
                .csv(props.getProperty("db.populateTable2.Prod")).write().option("hive.table.name", props.getProperty("db.table2.name")).mode("overwrite")
                .saveAsTable(props.getProperty("db.name.table2.name"));
    }

    /**
     * Wraps Jackson's checked exception in an unchecked one so parsing fits inside the stream
     * lambda; null content fails fast with a NullPointerException.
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
     * Maps each name to a Column in the same order, so the output keeps the order given in
     * output.columns.
     */
    private Column[] columnsFromString(String[] stringColumns) {
        Column[] columns = new Column[stringColumns.length];
        for (int i = 0; i < stringColumns.length; i++) {
            columns[i] = functions.col(stringColumns[i]);
        }
        return columns;
    }
}
