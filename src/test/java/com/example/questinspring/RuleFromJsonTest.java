/*
 * Checks RuleFromJson.applyTo on one fixed row. A helper builds rule JSON from a tree operator,
 * one parameter and some criteria triples. Its tree yields loss 1000 when the combined criteria
 * hold and 0 otherwise. The tests cover AND/OR combining, comparing a parameter with a number or a
 * column, and comparing variable with variable. They also check which rule shapes are refused with
 * IllegalStateException.
 */
package com.example.questinspring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.sql.Date;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;

/** applyTo on one row shaped as RiskUniversalDev's join builds it: plain field names. */
class RuleFromJsonTest {
    /**
     * Here s40 is 7000 and s120_3 is 4000, and date_creation precedes date_receipt.
     */
    private static final Row ROW = new GenericRowWithSchema(new Object[]{
            Date.valueOf("2023-04-10"), Date.valueOf("2023-04-20"),
            new BigDecimal("7000"), new BigDecimal("4000"), "A", "B"},
            StructType.fromDDL("date_creation DATE, date_receipt DATE, s40 DECIMAL(18,2), s120_3 DECIMAL(18,2), "
                    + "code1 STRING, code2 STRING"));

    /**
     * Each variable maps a prefixed name such as t1.s40 to the row's plain field s40, with its
     * type.
     */
    private static final String VARIABLES = """
            [{"name": "t1.date_creation", "table": "t1", "field": "date_creation", "type": "Date"},
             {"name": "t3.date_receipt", "table": "t3", "field": "date_receipt", "type": "Date"},
             {"name": "t1.s40", "table": "t1", "field": "s40", "type": "BigDecimal"},
             {"name": "t1.s120_3", "table": "t1", "field": "s120_3", "type": "BigDecimal"},
             {"name": "t1.code1", "table": "t1", "field": "code1", "type": "String"},
             {"name": "t3.code2", "table": "t3", "field": "code2", "type": "String"}]""";

    /**
     * Against ROW, s40-s120_3 gives 7000 - 4000 = 3000.
     */
    private static final String DIFF = "{\"name\": \"diff\", \"value\": \"s40-s120_3\", \"type\": \"BigDecimal\"}";

    /** criteria hold "parameter operator value" triples; the tree gives loss 1000 on true, 0 on false. */
    private static int loss(String treeOperator, String parameter, String... criteria) throws Exception {
        StringBuilder criterias = new StringBuilder();
        for (int i = 0; i < criteria.length; i++) {
            // Each triple must be three tokens split by single spaces, so no token may contain a
            // space. Ids are numbered from 1.
            String[] parts = criteria[i].split(" ");
            criterias.append(i == 0 ? "" : ", ").append(String.format(
                    "{\"id\": %d, \"parameter\": \"%s\", \"operator\": \"%s\", \"value\": \"%s\"}",
                    i + 1, parts[0], parts[1], parts[2]));
        }
        // Root node 1 combines every criterion with the given operator. Its true branch goes to
        // node 2 (loss 1000) and its false branch to node 3 (loss 0).
        String json = String.format("""
                {"variables": %s, "parameters": [%s], "criterias": [%s],
                 "tree": [{"id": 1, "operator": "%s", "nodes": [{"condition": "true", "id": 2}, {"condition": "false", "id": 3}]},
                          {"id": 2, "loss": 1000}, {"id": 3, "loss": 0}]}""",
                VARIABLES, parameter, criterias, treeOperator);
        RuleFromJson rule = new ObjectMapper().readValue(json, RuleFromJson.class);
        // intValueExact throws if the loss has a fraction or exceeds int range.
        return rule.applyTo(ROW).toJavaBigDecimal().intValueExact();
    }

    @Test
    void treeOperatorCombinesTheCriteria() throws Exception {
        // With AND, 3000 < 5000 and 4000 < 7000 both hold, so the loss is 1000. Flipping the
        // second criterion makes it 0.
        assertEquals(1000, loss("AND", DIFF, "diff lt 5000", "{t1.s120_3} lt {t1.s40}"));
        assertEquals(0, loss("AND", DIFF, "diff lt 5000", "{t1.s120_3} gt {t1.s40}"));
        // With OR, 3000 > 5000 fails, so the second criterion alone decides the result.
        assertEquals(1000, loss("OR", DIFF, "diff gt 5000", "{t1.s120_3} lt {t1.s40}"));
        assertEquals(0, loss("OR", DIFF, "diff gt 5000", "{t1.s120_3} gt {t1.s40}"));
    }

    @Test
    void parameterIsComparedWithANumberOrAVariablesColumn() throws Exception {
        // 3000 eq 3000 holds, while 3000 gt t1.s40 (7000) does not.
        assertEquals(1000, loss("AND", DIFF, "diff eq 3000"));
        assertEquals(0, loss("AND", DIFF, "diff gt t1.s40"));
    }

    @Test
    void variableIsComparedWithVariableByTheFirstOnesType() throws Exception {
        // 2023-04-10 < 2023-04-20 and "A" < "B" both hold, but 7000 < 4000 fails.
        assertEquals(1000, loss("AND", DIFF, "{t1.date_creation} lt {t3.date_receipt}"));
        assertEquals(0, loss("AND", DIFF, "{t1.s40} lt {t1.s120_3}"));
        assertEquals(1000, loss("AND", DIFF, "{t1.code1} lt {t3.code2}"));
    }

    @Test
    void unsupportedRulesAreRefused() {
        // Retyping the parameter to Integer must be refused with a message naming BigDecimal.
        String integerParameter = DIFF.replace("BigDecimal", "Integer");
        assertTrue(assertThrows(IllegalStateException.class, () -> loss("AND", integerParameter, "diff lt 5000"))
                .getMessage().contains("Only BigDecimal"));
        // A value with no operator between columns, just s40, must be refused too.
        String noOperator = DIFF.replace("s40-s120_3", "s40");
        assertTrue(assertThrows(IllegalStateException.class, () -> loss("AND", noOperator, "diff lt 5000"))
                .getMessage().contains("No found oparator"));
        // Neither the le operator nor the XOR tree operator is accepted.
        assertThrows(IllegalStateException.class, () -> loss("AND", DIFF, "diff le 5000"));
        assertThrows(IllegalStateException.class, () -> loss("XOR", DIFF, "diff lt 5000"));
    }
}
