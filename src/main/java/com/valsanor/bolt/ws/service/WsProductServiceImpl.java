/*
 * Manages the remote products that stand for source-control repositories or accounts, with every
 * remote call going through the inherited wsConnector. A product is tied to a repository, account
 * or installation by entity attributes whose keys come from EntityAttributeType resolved for the
 * configured scmType, and the lookups by id search on those attributes. createScmProduct first
 * looks for an existing product, then creates and tags a new one if needed, and can also set up
 * user and admin groups for it. The delete methods share deleteProductAttributes, which wipes a
 * product's attributes and then marks it uninstalled; only some of them also delete the product
 * itself.
 */
package com.valsanor.bolt.ws.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityAttributes;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WsProductServiceImpl extends WsServiceBase implements ProductService {

    public WsProductServiceImpl(IocContainer ioc) {
        super(ioc);
    }

    /**
     * Reports whether the product carries the uninstalled-marker key for the current scmType. Only
     * the key is compared, so the marker's value is not checked, and a null attribute response
     * counts as not uninstalled.
     */
    private boolean wasProductUninstalled(LogContext logContext, String wssUrl, String userKey, Product product) {
        EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                logContext, wssUrl, userKey, Product.class, product.getId());

        if (entityAttributes != null && entityAttributes.getAttributes() != null) {
            String uninstalledAttributeKey = EntityAttributeType.IS_UNINSTALLED_ENTITY
                    .getScmType(scmType).getValue();
            for (EntityAttribute entityAttribute: entityAttributes.getAttributes()) {
                if (entityAttribute.getAttributeKey().equals(uninstalledAttributeKey)) {
                    return true;
                }
            }
        }

        return false;

    }

    @Override
    public boolean updateActiveUsersCount(LogContext logContext, String wssUrl, String wssAccessToken,
                                          String productId, String activeUsersCount) {
        EntityAttributeType type = EntityAttributeType.ACTIVE_USERS.getScmType(scmType);
        // The old active-users attribute is deleted before the new one is added, so the product
        // keeps a single current count rather than one attribute per update; the result reflects
        // only whether the add returned an attribute.
        wsConnector.deleteEntityAttributeKey(logContext, wssUrl, wssAccessToken, Product.class, productId, type);
        EntityAttribute scmInstallAttribute = wsConnector.addEntityAttribute(
                logContext, wssUrl, wssAccessToken, Product.class, productId, type, activeUsersCount);
        return scmInstallAttribute != null;
    }

    @Override
    public Product createDefaultProduct(
            ScmLogContext logContext, String wssUrl, String userKey, String orgToken) {
        Product product = wsConnector.createProduct(logContext, wssUrl, userKey, orgToken, defaultWsProductName);

        if (product == null) {
            logger.error(logContext, "Fail to create default Mend product");
            return null;
        }

        // Make product as BOLT products by adding default BOLT attribute
        wsConnector.addEntityAttribute(
                logContext, wssUrl, userKey, Product.class, product.getId(),
                EntityAttributeType.BOLT_DEFAULT_ORG, defaultWsOrgName);

        // The product is returned even if tagging it with the default attribute fails, because the
        // result of that add is ignored.
        return product;
    }

    @Override
    public String getProductName(ScmLogContext logContext, String name) {
        String productName = this.scmPrefix + name;
        // The pattern is a regex alternation, so every &, %, < and > is removed after prefixing;
        // with prefix "GH_" and name "a&b<c" the result is "GH_abc".
        productName = productName.replaceAll("&|%|<|>", "");
        return productName;
    }

    @Override
    public void renameProduct(
            ScmLogContext logContext, String wssUrl, String userEmail, String userKey, String productToken, String productName) {
        wsConnector.renameProduct(logContext, wssUrl, userEmail, userKey, productToken, productName);
    }

    @Override
    public Product createScmProduct(
            ScmLogContext logContext, String wssUrl, String userKey, String orgToken,
            String name, String repoId, String accountId, boolean isAddRepoAttribute, boolean createGroups, String installationId, String customProductName) {
        Product product = null;

        logger.debug(logContext, "Looking for existing Mend product with account id " + accountId);
        // Which key the lookup searches on depends on the arguments: a custom name searches by
        // name, otherwise isAddRepoAttribute picks the repository id over the account id (see
        // getProductInner).
        product = getProductInner(logContext, wssUrl, userKey, orgToken, repoId, accountId, isAddRepoAttribute, customProductName);
        if (product == null)
        {
            logger.debug(logContext, "Start creating Mend product in domain with token " + orgToken);
            // With a blank name nothing is created and product stays null, so no groups are
            // created either.
            if (StringUtils.isNotBlank(name)) {
                String productName;
                if (StringUtils.isNotBlankOrWhitespace(customProductName)) {
                    productName = customProductName;
                }
                else {
                    productName = getProductName(logContext, name);
                    // A non-null result returns at once, skipping creation, tagging and group
                    // creation.
                    Product existingProduct = getExistingProduct(logContext, wssUrl, userKey, orgToken, name, repoId, accountId, isAddRepoAttribute, customProductName, productName);
                    if (existingProduct != null) {
                        return existingProduct;
                    }
                }

                product = wsConnector.createProduct(logContext, wssUrl, userKey, orgToken, productName);
                if (product != null) {
                    // Products with a custom name get no repository, account or installation
                    // attribute, which is consistent with their being found by name in
                    // getProductInner.
                    if (!StringUtils.isNotBlankOrWhitespace(customProductName)) {
                        // In per-repository mode the repository id is tagged; otherwise the
                        // account id is tagged, plus the installation id when one is given. These
                        // are the attributes searched by getProductByRepoId, getProductByAccountId
                        // and deleteProductAttributesByInstallationId.
                        if (isAddRepoAttribute) {
                            wsConnector.addEntityAttribute(logContext, wssUrl, userKey, Product.class, product.getId(),
                                    EntityAttributeType.REPOSITORY_ID.getScmType(scmType), repoId);
                        } else {
                            wsConnector.addEntityAttribute(logContext, wssUrl, userKey, Product.class, product.getId(),
                                    EntityAttributeType.ACCOUNT_ID.getScmType(scmType), accountId);
                            if (StringUtils.isNotBlankOrWhitespace(installationId)) {
                                wsConnector.addEntityAttribute(logContext, wssUrl, userKey, Product.class, product.getId(),
                                        EntityAttributeType.INSTALLATION_ID.getScmType(scmType), installationId);
                            }
                        }
                    }

                    logger.info(logContext, "Created Mend product " + product.getName() + " in domain with token " + orgToken);
                } else {
                    logger.error(logContext, "Unable to create Mend product from repo " + name + " in domain with token " + orgToken);
                }
            }
        }

        // Groups are created both for a product found by the lookup and for a newly created one,
        // and they are named from the raw name argument, not from the prefixed product name.
        if (createGroups && product != null) {
            createProductGroups(logContext, wssUrl, userKey, orgToken, product.getToken(), name);
        }
        return product;
    }

    @Override
    public Product createScmProduct(ScmLogContext logContext, String wssUrl, String userKey, String orgToken,
                                     String name, String repoId, String accountId, boolean isAddRepoAttribute, boolean createGroups) {
        // Delegates with a null installation id and a null custom name, so the product name is
        // generated from the prefix and no installation attribute is added.
        return createScmProduct(logContext, wssUrl, userKey, orgToken, name, repoId, accountId, isAddRepoAttribute, createGroups, null, null);
    }

    @Override
    public List<Product> getAllProducts(LogContext logContext, String wssUrl, String userKey, String orgToken) {
        List<Product> products = wsConnector.getAllProducts(logContext, wssUrl, userKey, orgToken);
        return products;
    }

    @Override
    public Product getProductByRepoId(LogContext logContext, String wssUrl, String wssAccessToken, String scmRepoId) {
        Product product = null;
        List<Product> products = wsConnector.getEntitiesByAttribute(logContext, wssUrl, wssAccessToken,
                Product.class, EntityAttributeType.REPOSITORY_ID.getScmType(scmType), scmRepoId);
        // Exactly one match is required: zero or several products carrying the same repository id
        // give null, as does a null list.
        if (products != null && products.size() == 1) {
            product = products.get(0);
        }
        return product;
    }

    @Override
    public Product getProductByName(LogContext logContext, String wssUrl, String wssAccessToken, String orgToken, String productName) {
        return wsConnector.getProductByName(logContext, wssUrl, wssAccessToken, orgToken, productName);
    }

    @Override
    public Product getProductByAccountId(LogContext logContext, String wssUrl, String wssAccessToken, String scmAccountId) {
        Product product = null;
        List<Product> products = wsConnector.getEntitiesByAttribute(logContext, wssUrl, wssAccessToken,
                Product.class, EntityAttributeType.ACCOUNT_ID.getScmType(scmType), scmAccountId);
        // Same single-match rule as getProductByRepoId, keyed on the account id attribute.
        if (products != null && products.size() == 1) {
            product = products.get(0);
        }
        return product;
    }

    @Override
    public Assignment getProductAssignment(LogContext logContext, String wssUrl, String wssAccessToken, String productToken) {
        return wsConnector.getProductAssignments(logContext, wssUrl, wssAccessToken, productToken);
    }

    @Override
    public void deleteOrgProducts(ScmLogContext logContext, String wssUrl, String userKey, String orgToken,
                                  boolean isExistingUser) {

        List<Product> products = wsConnector.getAllProducts(logContext, wssUrl, userKey, orgToken);
        for (Product product : products) {
            // The shared log context is set to each product's name so log lines carry it; after
            // the loop it keeps the last product's name.
            logContext.setRepo(product.getName());
            deleteProductAttributes(logContext, wssUrl, userKey, product);
            // An existing user's products are kept, only stripped of attributes and marked
            // uninstalled; for anyone else the product itself is deleted too, and the debug line
            // is written in both cases.
            if (!isExistingUser) {
                wsConnector.deleteProduct(logContext, wssUrl, userKey, orgToken, product.getToken());
            }
            logger.debug(logContext, "Product " + product.getName() + " was successfully removed");
        }
    }

    @Override
    public List<EntityAttribute> getEntityAttributes(LogContext logContext, String wssUrl, String wssAccessToken,
                                                     Product product) {
        EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                logContext, wssUrl, wssAccessToken, Product.class, product.getId());
        // Returns null when the connector gives no attributes object, which callers must tell
        // apart from an empty list.
        if (entityAttributes == null) {
            return null;
        }
        return entityAttributes.getAttributes();
    }

    @Override
    public void deleteProductEntityAttributesByPrefix(ScmLogContext logContext, String wssUrl, String userKey,
            String orgToken,
            String prefixToDelete) {

        List<Product> products = wsConnector.getAllProducts(logContext, wssUrl, userKey, orgToken);
        for (Product product : products) {
            logContext.setRepo(product.getName());
            EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                    logContext, wssUrl, userKey, Product.class, product.getId());
            if (entityAttributes == null || entityAttributes.getAttributes() == null) {
                continue;
            }

            // On the first attribute whose value starts with the prefix, all of that product's
            // attributes are removed, not only the matching ones. For example, prefix "abc"
            // matches the value "abc-123". The break stops the scan over the list that was just
            // cleared remotely.
            for (EntityAttribute entityAttribute: entityAttributes.getAttributes()) {
                if (entityAttribute.getAttributeValue() != null &&
                    entityAttribute.getAttributeValue().startsWith(prefixToDelete)) {
                    deleteProductAttributes(logContext, wssUrl, userKey, product);
                    logger.debug(logContext, "Entity attributes of product " +
                            product.getName() + " successfully removed");
                    break;
                }
            }
        }
    }

    @Override
    public Set<String> deleteProductAttributesByInstallationId(LogContext logContext, String wssUrl, String userKey,
            String installationId, EntityAttributeType entityAttributeTypeToReturn) {

        // A HashSet, so a value shared by several products appears once.
        Set<String> retVal = new HashSet<>();
        List<Product> products = wsConnector.getEntitiesByAttribute(logContext, wssUrl, userKey,
                Product.class, EntityAttributeType.INSTALLATION_ID.getScmType(scmType), installationId);

        for (Product product : products) {
            // The requested attribute's value must be read before deleteProductAttributes below
            // wipes it, so this order has to stay. A null type skips the collection, and the
            // returned set then stays empty.
            if (entityAttributeTypeToReturn != null) {
                String attributeKey = entityAttributeTypeToReturn.getScmType(scmType).getValue();
                EntityAttributes entityAttributes = wsConnector.getAttributesByEntity(
                        logContext, wssUrl, userKey, Product.class, product.getId());
                if (entityAttributes != null && entityAttributes.getAttributes() != null) {
                    EntityAttribute entityAttribute = null;
                    for (EntityAttribute ea: entityAttributes.getAttributes()) {
                        if (attributeKey.equals(ea.getAttributeKey())) {
                            entityAttribute = ea;
                            break;
                        }
                    }
                    if (entityAttribute != null) {
                        retVal.add(entityAttribute.getAttributeValue());
                    }
                }

            }

            deleteProductAttributes(logContext, wssUrl, userKey, product);

        }

        return retVal;
    }

    @Override
    public Product deleteProduct(ScmLogContext logContext, String wssUrl, String userKey, String orgToken,
                                  String prodToken, boolean isExistingUser) {
        // Returns the product as it was looked up before deletion, or null when no product matches
        // the token, in which case nothing is changed.
        Product product = wsConnector.getProduct(logContext, wssUrl, userKey, orgToken, prodToken);
        if (product != null) {
            logContext.setRepo(product.getName());
            deleteProductAttributes(logContext, wssUrl, userKey, product);
            // As in deleteOrgProducts, an existing user's product survives with only its
            // attributes cleared and the uninstalled marker added.
            if (!isExistingUser) {
                wsConnector.deleteProduct(logContext, wssUrl, userKey, orgToken, product.getToken());
                logger.debug(logContext, "Product " + product.getName() + " was successfully removed");
            }
        }
        return product;
    }

    @Override
    public boolean deleteProduct(ScmLogContext logContext, String wssUrl, String userKey, String orgToken,
                              String prodToken) {
        return wsConnector.deleteProduct(logContext, wssUrl, userKey, orgToken, prodToken);
    }

    @Override
    public void deleteProductByRepositoryId(ScmLogContext logContext, String wssUrl, String userKey, String repoId) {
        // Passes a null org token and false, so matching products are only stripped of attributes
        // and marked uninstalled, never deleted.
        deleteProductByRepositoryId(logContext, wssUrl, userKey, null, repoId, false);
    }

    @Override
    public void deleteProductByRepositoryId(ScmLogContext logContext, String wssUrl, String userKey, String orgToken,
                                            String repoId, boolean shouldDeleteProduct) {
        List<Product> products = wsConnector
                .getEntitiesByAttribute(logContext, wssUrl, userKey, Product.class,
                        EntityAttributeType.REPOSITORY_ID.getScmType(scmType), repoId);
        for (Product product : products) {
            deleteProductAttributes(logContext, wssUrl, userKey, product);
            if (shouldDeleteProduct) {
                // Each product found by the repository attribute is deleted on its own call, and a
                // failure is logged without stopping the loop.
                boolean success = wsConnector.deleteProduct(logContext, wssUrl, userKey, orgToken, product.getToken());
                if (success) {
                    logger.info(logContext, "Successfully removed product: " + product.getName());
                } else {
                    logger.error(logContext, "Failed to delete product: " + product.getName());
                }
            }
        }
    }

    @Override
    public void deleteProductAttributes(ScmLogContext logContext, String wssUrl, String userKey,
                                        String orgToken, String prodToken) {
        Product product = wsConnector.getProduct(logContext, wssUrl, userKey, orgToken, prodToken);
        if (product != null) {
            deleteProductAttributes(logContext, wssUrl, userKey, product);
        }
    }

    @Override
    public void deleteProductAttributes(LogContext logContext, String wssUrl, String userKey,
            Product product) {
        // Remove all attributes of the product and mark it as uninstalled.
        wsConnector.deleteAllEntityAttributes(logContext, wssUrl, userKey, Product.class, product.getId());

        // The marker is added after the wipe; in the reverse order, deleteAllEntityAttributes
        // would remove the marker as well.
        wsConnector.addEntityAttribute(
                logContext, wssUrl, userKey, Product.class, product.getId(),
                EntityAttributeType.IS_UNINSTALLED_ENTITY.getScmType(scmType), "true");

    }

    @Override
    public List<Policy> getProductPolicies(LogContext logContext, String url, String userKey, String productToken) {
        List<Policy> productPolicies = wsConnector.getProductPolicies(logContext, url, userKey, productToken);
        return productPolicies;
    }

    @Override
    public List<String> createProductGroups(
            LogContext logContext, String url, String userKey, String orgToken, String productToken, String productName){
        // Two group names are derived from the product name; for example, "repo" gives "repo
        // product users" and "repo product admins". Each name is passed twice to createGroup, and
        // both groups are created before being assigned to the product. The returned list holds
        // the users group first.
        String adminsGroupName = productName + " product admins";
        String usersGroupName = productName + " product users";
        wsConnector.createGroup(logContext, url, userKey, orgToken, usersGroupName, usersGroupName);
        wsConnector.createGroup(logContext, url, userKey, orgToken, adminsGroupName, adminsGroupName);
        wsConnector.setProductAssignments(logContext, url, userKey, productToken, usersGroupName, adminsGroupName);
        return Arrays.asList(usersGroupName, adminsGroupName);
    }

    /**
     * This waits five seconds and repeats the getProductInner lookup only when the name generated
     * from name differs from productName. Otherwise, or when the repeated lookup finds nothing, it
     * returns null and the caller goes on to create the product.
     */
    private Product getExistingProduct(ScmLogContext logContext, String wssUrl, String userKey, String orgToken, String name, String repoId, String accountId, boolean isAddRepoAttribute, String customProductName, String productName) {
        String expectedProductName = getProductName(logContext, name);
        if (!expectedProductName.equals(productName)) {
            logger.info(logContext, "Expected product name already exists, checking if it can be reused: " + expectedProductName);
            try {
                Thread.sleep(5000);
            } catch (Exception ex) {
                logger.error(logContext, "Failed dto sleep on existing product", ex);
            }

            Product existingProduct = getProductInner(logContext, wssUrl, userKey, orgToken, repoId, accountId, isAddRepoAttribute, customProductName);
            if (existingProduct != null)
            {
                logger.info(logContext, "Using existing product: " + existingProduct.getName());
                return existingProduct;
            }
            logger.info(logContext, "cannot use existing product, creating new product with name: " + productName);
        }
        return null;
    }

    /**
     * Lookup precedence: a non-blank custom name searches by name within orgToken, else
     * isAddRepoAttribute selects the repository id attribute, else the account id attribute.
     * orgToken is used only in the name search.
     */
    private Product getProductInner(ScmLogContext logContext, String wssUrl, String userKey, String orgToken, String repoId, String accountId, boolean isAddRepoAttribute, String customProductName) {
        Product product;
        if (StringUtils.isNotBlankOrWhitespace(customProductName)) {
            product = getProductByName(logContext, wssUrl, userKey, orgToken, customProductName);
        }
        else if (isAddRepoAttribute) {
            product = getProductByRepoId(logContext, wssUrl, userKey, repoId);
        }
        else {
            product = getProductByAccountId(logContext, wssUrl, userKey, accountId);
        }
        return product;
    }

}
