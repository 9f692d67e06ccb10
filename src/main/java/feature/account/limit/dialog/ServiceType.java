package feature.account.limit.dialog;

/** The paid services whose quota or permission the account-limit dialogs speak of. */
public enum ServiceType {
    CORRECT("作业批改");

    public final String title;

    ServiceType(String title) {
        this.title = title;
    }
}
