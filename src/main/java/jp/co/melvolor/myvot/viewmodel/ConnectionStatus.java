/*
 * Two states the view models' status LiveData holds: in progress or done.
 */
package jp.co.melvolor.myvot.viewmodel;

public enum  ConnectionStatus {

    CONNECTING,
    DONE
}
