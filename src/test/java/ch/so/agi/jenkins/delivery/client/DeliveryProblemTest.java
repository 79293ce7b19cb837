/*
 * Checks DeliveryProblem.validation. A listed code with a row and attribute in range becomes a 409
 * VALIDATION_FAILED problem that carries the issue. Anything else becomes a 503
 * DEPENDENCY_UNAVAILABLE problem without an issue.
 */
package ch.so.agi.jenkins.delivery.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DeliveryProblemTest {

    @Test
    void listedCodeWithValidRowAndAttributeIsValidationFailure() {
        // Boundary cases that must pass: row 0 with no attribute; row 10,000,001 with an attribute
        // of 1 + 126 + 1 = 128 letters, digits and underscores; and a third listed code.
        for (Wire.ValidationIssue issue : new Wire.ValidationIssue[] {
                new Wire.ValidationIssue("HEADER", 0, null),
                new Wire.ValidationIssue("MANDATORY", 10_000_001, "a" + "_1".repeat(63) + "x"),
                new Wire.ValidationIssue("XLSX_CELL_LIMIT", 5, "Name")}) {
            DeliveryProblem problem =
                    DeliveryProblem.validation(issue.code(), issue.row(), issue.attribute());
            assertEquals(409, problem.status());
            assertEquals("VALIDATION_FAILED", problem.code());
            // Compared with equals, so the problem must keep the code, row and attribute
            // unchanged.
            assertEquals(issue, problem.issue());
        }
    }

    @Test
    void anythingElseBecomesUnavailableWithoutIssue() {
        // Each case breaks exactly one rule: an unknown code, a lower-case code, a row below 0 or
        // above 10,000,001, or an attribute that starts with a digit, holds a hyphen, is empty or
        // is 129 characters long.
        for (DeliveryProblem problem : new DeliveryProblem[] {
                DeliveryProblem.validation("UNKNOWN", 1, null),
                DeliveryProblem.validation("header", 1, null),
                DeliveryProblem.validation("HEADER", -1, null),
                DeliveryProblem.validation("HEADER", 10_000_002, null),
                DeliveryProblem.validation("HEADER", 1, "1abc"),
                DeliveryProblem.validation("HEADER", 1, "a-b"),
                DeliveryProblem.validation("HEADER", 1, ""),
                DeliveryProblem.validation("HEADER", 1, "a".repeat(129))}) {
            assertEquals(503, problem.status());
            assertEquals("DEPENDENCY_UNAVAILABLE", problem.code());
            assertNull(problem.issue());
        }
    }
}
