/*
 * Holds a rule read from JSON through its setters and evaluates it against one Spark Row. The JSON
 * lists are kept as given, and the getters for variables, parameters, criteria and tree rebuild a
 * lookup map from them on every call. applyTo first computes each parameter as a two-operand
 * arithmetic result over row columns, then turns each criterion into a comparison against a
 * literal, a variable column or another variable. It combines those outcomes with the first tree
 * entry's AND or OR and returns the loss of the entry that entry points to, or zero.
 */
package com.example.questinspring;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.Decimal;

/*
=============Класс правила==============
 */
public class RuleFromJson implements Serializable {
    private List<Join> joins;
    private List<Variable> variables;
    private List<Parameter> parameters;
    private List<Criterion> criterias;
    private List<Tree> tree;

    public List<Join> getJoins() {
        return joins;
    }

    public void setJoins(List<Join> joins) {
        this.joins = joins;
    }

    /**
     * Keys variables by name; a later entry with the same name replaces an earlier one, and the
     * list must be set before this is called.
     */
    public Map<String, Variable> getVariables() {
        Map<String, Variable> map = new HashMap<>();
        for (Variable v : this.variables) {
            map.put(v.getName(), v);
        }
        return map;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public Map<String, Parameter> getParameters() {
        Map<String, Parameter> map = new HashMap<>();
        for (Parameter p : this.parameters) {
            map.put(p.getName(), p);
        }
        return map;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * applyTo iterates this map's values, so criteria arrive in HashMap order, which does not
     * change an AND or OR result.
     */
    public Map<Integer, Criterion> getCriterias() {
        Map<Integer, Criterion> map = new HashMap<>();
        for (Criterion c : this.criterias) {
            map.put(c.getId(), c);
        }
        return map;
    }

    public void setCriterias(List<Criterion> criterias) {
        this.criterias = criterias;
    }

    /**
     * Keys entries by id so applyTo can jump from a node's id to the entry holding the loss.
     */
    public Map<Integer, Tree> getTree() {
        Map<Integer, Tree> map = new HashMap<>();
        for (Tree t : this.tree) {
            map.put(t.getId(), t);
        }
        return map;
    }

    public void setTree(List<Tree> tree) {
        this.tree = tree;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("joins: ").append(joins).append("\n");
        sb.append("variables: ").append(variables).append("\n");
        sb.append("parameters: ").append(parameters).append("\n");
        sb.append("criterias: ").append(criterias).append("\n");
        sb.append("tree: [\n");
        // Tree has no toString override, so each entry prints as the default object text.
        for (Tree node : tree) {
            sb.append("\t").append(node).append("\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Underscored names let Jackson match JSON keys such as table_left through setters like
     * setTable_left.
     */
    public static class Join implements Serializable {
        private String table_left;
        String entity_left;
        String table_right;
        String entity_right;
        String type;

        public String getTable_left() {
            return table_left;
        }

        public void setTable_left(String table_left) {
            this.table_left = table_left;
        }

        public String getEntity_left() {
            return entity_left;
        }

        public void setEntity_left(String entity_left) {
            this.entity_left = entity_left;
        }

        public String getTable_right() {
            return table_right;
        }

        public void setTable_right(String table_right) {
            this.table_right = table_right;
        }

        public String getEntity_right() {
            return entity_right;
        }

        public void setEntity_right(String entity_right) {
            this.entity_right = entity_right;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public static class Variable implements Serializable {
        String name;
        String table;
        String field;
        String type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public static class Parameter implements Serializable {
        String name;
        String value;
        String type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public static class Criterion implements Serializable {
        int id;
        String parameter;
        String operator;
        String value;

        @Override
        public String toString() {
            // Joins the parts without spaces, so parameter diff, operator lt and value 5000 print
            // as difflt5000.
            return parameter + operator + value;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * applyTo reads operator and nodes only from the first entry by list position, and loss from
     * the entry a node points to.
     */
    public static class Tree implements Serializable {
        private int id;
        private List<Integer> criterias;
        private String operator;
        private List<Node> nodes;
        private BigDecimal loss;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public List<Integer> getCriterias() {
            return criterias;
        }

        public void setCriterias(List<Integer> criterias) {
            this.criterias = criterias;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        /**
         * Keys nodes by condition text parsed as a boolean: only "true" in any letter case gives
         * true, any other text gives false, and a later node with the same outcome replaces an
         * earlier one.
         */
        public Map<Boolean, Node> getNodes() {
            Map<Boolean, Node> map = new HashMap<>();
            for (Node n : this.nodes) {
                map.put(Boolean.parseBoolean(n.getCondition()), n);
            }
            return map;
        }

        public void setNodes(List<Node> nodes) {
            this.nodes = nodes;
        }

        public BigDecimal getLoss() {
            return loss;
        }

        public void setLoss(BigDecimal loss) {
            this.loss = loss;
        }

        public static class Node implements Serializable {
            String condition;
            int id;

            public String getCondition() {
                return condition;
            }

            public void setCondition(String condition) {
                this.condition = condition;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }
        }
    }
    /**
     * Columns are read by name with row.getAs, so the row must carry fields named as the
     * parameters, variables and criteria expect, holding Java types that match the declared types.
     */
    public Decimal applyTo(Row row) {
        Map<String, BigDecimal> parametersMap = new HashMap<>();
        for (Parameter parametr : getParameters().values()) {
            String type = parametr.getType();
            // A parameter value is two column names around one operator, such as s40-s120_3, which
            // splits into s40 and s120_3; only the first two pieces are used, so s40-a-b computes
            // s40 minus a.
            String[] partsOfExpr = parametr.getValue().split("[-+/*]");
            Pattern pattern = Pattern.compile("[-+/*]");
            Matcher matcher = pattern.matcher(parametr.getValue());
            // The matcher finds the first operator character, the same one the split cut at first,
            // so the operator fits the two operands taken.
            if (matcher.find()) {
                String value1 = partsOfExpr[0];
                String value2 = partsOfExpr[1];
                String operation = matcher.group(0);
                if ("BigDecimal".equals(type)) {
                    // With s40 7000, s120_3 4000 and operator -, the parameter is stored as 3000
                    // under its name.
                    BigDecimal decimal1 = row.getAs(value1);
                    BigDecimal decimal2 =row.getAs(value2);
                    BigDecimal resultOfOperation = makeDecimalOperation(decimal1, decimal2, operation);
                    parametersMap.put(parametr.getName(), resultOfOperation);
                }
                else {
                    throw new IllegalStateException("Only BigDecimal supported, but was: " + type);
                }
            }
            else {
                throw new IllegalStateException("No found oparator in: " + parametr.getValue());
            }
        }
        // AND starts from true and OR from false, so OR gives the loss only when a criterion holds.
        boolean comparisonResult = !"OR".equals(tree.get(0).getOperator());
        for (Criterion criterion : getCriterias().values()) {
            String operator = criterion.getOperator();
            int compResult;
            // A criterion whose parameter names a computed parameter is compared with a number or
            // a variable column; otherwise both sides are variables.
            if (parametersMap.containsKey(criterion.getParameter())) { // Сравниваем параметр с переменной
                BigDecimal parameter = parametersMap.get(criterion.getParameter());
                // A numeric value such as 5000 is parsed directly: parameter 3000 against 5000
                // gives a negative compareTo, which lt turns into true.
                if (NumberUtils.isCreatable(criterion.getValue())) {
                    BigDecimal varibleToCompare = new BigDecimal(criterion.getValue());
                    compResult = parameter.compareTo(varibleToCompare);
                } else {
                    Variable variableToCompareWithParameter = getVariables().get(criterion.getValue());
                    // Here the value is a bare variable name, and the column is read by its field.
                    String columnForCompareWithParameter = variableToCompareWithParameter.getField();
                    BigDecimal decimalForCompareWithParamater = row.getAs(columnForCompareWithParameter);
                    compResult = parameter.compareTo(decimalForCompareWithParamater);
                }
            } else {  // Сравниваем переменную с переменной. Например {t1.s40} gt {t3.date_receipt}
                // Braces are stripped from both sides, so {t3.date_receipt} finds the variable named
                // t3.date_receipt; columns are then read by field alone, without the table prefix.
                Variable variable1 = getVariables().get(criterion.getParameter().replaceAll("[{}]", ""));
                String column1Name = variable1.getField();
                Variable variable2 = getVariables().get(criterion.getValue().replaceAll("[{}]","")) ;
                String column2Name = variable2.getField();
                String type = variable1.getType();
                // The first variable's type decides how both columns are read and compared; the
                // second variable's type is not consulted.
                switch (type) {
                    case "Date" : {
                        Date date1 =  row.getAs(column1Name);
                        Date date2 =  row.getAs(column2Name);
                        compResult = date1.compareTo(date2);
                        break;
                    }
                    case "BigDecimal" : {
                        BigDecimal decimal1 =  row.getAs(column1Name);
                        BigDecimal decimal2 =  row.getAs(column2Name);
                        compResult = decimal1.compareTo(decimal2);
                        break;
                    }
                    case "String" : {
                        String string1 = row.getAs(column1Name);
                        String string2 = row.getAs(column2Name);
                        compResult = string1.compareTo(string2);
                        break;
                    }
                    default: throw new IllegalStateException("Unexpected value: " + type);
                }
            }
            boolean intermediateResult;
            // lt, gt and eq read the sign of compareTo; any other operator name throws.
            switch (operator) {
                case "lt" :
                    intermediateResult = compResult < 0;
                    break;
                case "gt" :
                    intermediateResult = compResult > 0;
                    break;
                case "eq" :
                    intermediateResult = compResult == 0;
                    break;
                default : throw new IllegalStateException("Unexpected value: " + operator);
            }
            // Only the first tree entry's operator combines outcomes, and since &= and |= do not
            // depend on order, the criteria may arrive in any order.
            String comparisonOperator = tree.get(0).getOperator();
            switch (comparisonOperator) {
                case "AND":
                    comparisonResult &= intermediateResult;
                    break;
                case "OR" :
                    comparisonResult |= intermediateResult;
                    break;
                default : throw new IllegalStateException("Unexpected value: " + comparisonOperator);
            }

        }
        // On success the first entry's node with condition true names the entry whose loss is
        // returned; a true node with id 2 returns the loss of tree entry 2.
        if (comparisonResult) {
            int id = tree.get(0).getNodes().get(true).getId();
            return Decimal.apply(getTree().get(id).getLoss());
        } else {
            return Decimal.apply(BigDecimal.ZERO);
        }
    }

    /**
     * Applies the operator found in the parameter expression; an unknown symbol throws.
     */
    private BigDecimal makeDecimalOperation(BigDecimal decimal1, BigDecimal decimal2, String operation) {
        switch (operation) {
            case "+" : return decimal1.add(decimal2);
            case "-" : return decimal1.subtract(decimal2);
            case "*" : return decimal1.multiply(decimal2);
            // divide keeps the scale of decimal1 and rounds toward zero, so 7 divided by 2 at
            // scale 0 gives 3; a zero divisor throws ArithmeticException.
            case "/" : return decimal1.divide(decimal2, RoundingMode.DOWN);
            default:
                throw new IllegalArgumentException("Operation not support:" + operation);
        }
    }

}
