/*
 * Holds a reply that Gson maps onto a list of cash sessions, the active session and two totals.
 * When a key is absent, the list and the active session stay null and both totals stay 0.0.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Liste des sessions de caisse + session active.
 */
public class CashSessionsResponse {

    @SerializedName("sessions")
    private List<CashSession> sessions;

    /**
     * This is a single object alongside the list, and it is null when the reply has no active
     * session key.
     */
    @SerializedName("activeSession")
    private CashSession activeSession;

    @SerializedName("salesTotal")
    private double salesTotal;

    @SerializedName("expensesTotal")
    private double expensesTotal;

    public List<CashSession> getSessions() { return sessions; }
    public void setSessions(List<CashSession> sessions) { this.sessions = sessions; }

    public CashSession getActiveSession() { return activeSession; }
    public void setActiveSession(CashSession activeSession) { this.activeSession = activeSession; }

    public double getSalesTotal() { return salesTotal; }
    public void setSalesTotal(double salesTotal) { this.salesTotal = salesTotal; }

    public double getExpensesTotal() { return expensesTotal; }
    public void setExpensesTotal(double expensesTotal) { this.expensesTotal = expensesTotal; }
}
