/*
 * Wraps the result of an asynchronous call in one of four states (SUCCESS, ERROR, LOADING or
 * IDLE). The private constructor means instances come only from the static factories, and each
 * factory sets the status, payload, message and code together. The success flag starts out equal
 * to status == SUCCESS but can later be changed through setSuccess, so the two can disagree.
 */
package com.zenrabex.ecafette.models;

/**
 * Réponse API encapsulée avec status et données
 */
public class ApiResponse<T> {

    /**
     * No factory sets this, so it stays null until setReceipt is called.
     */
    private SaleResponse receipt;

    public enum Status {
        SUCCESS,
        ERROR,
        LOADING,
        IDLE
    }

    private Status status;
    private T data;
    private String message;
    private int code;
    private boolean success;

    private ApiResponse(Status status, T data, String message, int code) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.code = code;
        this.success = (status == Status.SUCCESS);
    }

    public static <T> ApiResponse<T> success(T data) {
        ApiResponse<T> response = new ApiResponse<>(Status.SUCCESS, data, null, -1);
        response.success = true;
        return response;
    }

    public static <T> ApiResponse<T> error(String message) {
        ApiResponse<T> response = new ApiResponse<>(Status.ERROR, null, message, -1);
        response.success = false;
        return response;
    }

    /**
     * Only this overload carries a real code, so error("Erreur: 500", 500) gives getCode() 500;
     * every other factory leaves -1.
     */
    public static <T> ApiResponse<T> error(String message, int code) {
        ApiResponse<T> response = new ApiResponse<>(Status.ERROR, null, message, code);
        response.success = false;
        return response;
    }

    public static <T> ApiResponse<T> loading() {
        ApiResponse<T> response = new ApiResponse<>(Status.LOADING, null, null, -1);
        response.success = false;
        return response;
    }

    public static <T> ApiResponse<T> idle() {
        ApiResponse<T> response = new ApiResponse<>(Status.IDLE, null, null, -1);
        response.success = false;
        return response;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public SaleResponse getReceipt() {
        return receipt;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setReceipt(SaleResponse receipt) {
        this.receipt = receipt;
    }
}
