package bririria.action;

/**
 * The description of a service, as an adapter's describeService gives it.
 * The adapters here describe no service.
 */
public class ServiceMetadata
{
}
