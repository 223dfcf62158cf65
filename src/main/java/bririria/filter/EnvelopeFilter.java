package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Takes the message's parameters from its body: a list of them, one value,
 * or a list holding an envelope object whose data are the parameters.
 */
public class EnvelopeFilter extends GatewayFilter
{
	public EnvelopeFilter(Gateway gateway)
	{
		super(gateway);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		Object data = context.getMessageBody().getData();
		if (data instanceof GatewayException)
		{
			throw (GatewayException) data; // the body could not be read
		}
		List parameters = new ArrayList();
		if (data instanceof List)
		{
			parameters.addAll((List) data);
			if (parameters.size() == 1 && parameters.get(0) instanceof Map
					&& ENVELOPE_FLAG_VALUE.equals(((Map) parameters.get(0)).get(ENVELOPE_FLAG_KEY)))
			{
				parameters = new ArrayList((List) ((Map) parameters.get(0)).get("data"));
			}
		}
		else if (data != null)
		{
			parameters.add(data);
		}
		context.setParameters(parameters);
		return next.invoke(context);
	}
}
