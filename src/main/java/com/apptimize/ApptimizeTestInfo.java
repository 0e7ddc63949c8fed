/*
 * Immutable record of one enrolled test: the constructor stores each argument unchanged in its
 * field, and each getter returns that field with no checks or derivation.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows of one test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long experimentId;
    private final String testType;
    private final String enrolledVariantName;
    private final Long testId;
    /**
     * The Date objects are kept as passed, not copied, so a caller that later mutates one changes
     * what the getter returns.
     */
    private final Date testStartedDate;
    private final Date participationDate;
    private final boolean participated;
    private final long cycle;
    private final int enrolledVariantId;
    /**
     * Boxed like testId, so it may hold null where the primitive ids cannot.
     */
    private final Integer variationId;
    private final String userId;
    private final String instanceId;

    /**
     * Thirteen parameters in field order; five are Strings and two are Dates, so swapping
     * same-typed arguments compiles silently and stores values in the wrong fields.
     */
    public ApptimizeTestInfo(String testName, long experimentId, String testType, String enrolledVariantName, Long testId,
                             Date testStartedDate, Date participationDate, boolean participated, long cycle,
                             int enrolledVariantId, Integer variationId, String userId, String instanceId) {
        this.testName = testName;
        this.experimentId = experimentId;
        this.testType = testType;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.participationDate = participationDate;
        this.participated = participated;
        this.cycle = cycle;
        this.enrolledVariantId = enrolledVariantId;
        this.variationId = variationId;
        this.userId = userId;
        this.instanceId = instanceId;
    }

    public String getTestName() { return testName; }
    public long getExperimentId() { return experimentId; }
    public String getTestType() { return testType; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public Long getTestId() { return testId; }
    public Date getTestStartedDate() { return testStartedDate; }
    public Date getParticipationDate() { return participationDate; }
    /**
     * Reads the participated flag.
     */
    public boolean userHasParticipated() { return participated; }
    public long getCycle() { return cycle; }
    public int getEnrolledVariantId() { return enrolledVariantId; }
    public Integer getVariationId() { return variationId; }
    public String getUserId() { return userId; }
    public String getInstanceId() { return instanceId; }
}
