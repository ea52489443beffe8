package kd.epm.eb.business.quote;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A kind of resource that may reference the members under check (report templates, warning
 * targets, ERP distribution schemes ...).
 */
public interface ICustomQuoteCheck {

    /**
     * @return member id to the ids of the resources of this kind that reference it
     */
    Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam);
}
