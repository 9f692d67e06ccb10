package lib.base.service.api;

/** Marks the process's Application. */
public interface ApplicationHost {
}
