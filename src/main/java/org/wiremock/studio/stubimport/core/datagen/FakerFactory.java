/*
 * Picks a Faker-backed string generator for an attribute, either from an explicit x-faker path on
 * its schema or by matching the attribute's name against an ordered rule table. The name is first
 * put through Inflector's underscore form. Each rule pairs a faker path with a predicate and
 * candidate strings, and the first rule whose predicate accepts any candidate supplies the path.
 * An unnamed attribute without x-faker, or a name that matches no rule, gives an empty result so
 * DataGenerators can move on.
 */
package org.wiremock.studio.stubimport.core.datagen;

import com.github.javafaker.Faker;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiPredicate;

import org.wiremock.studio.system.Inflector;

import wiremock.com.google.common.collect.ImmutableList;

class FakerFactory implements DataGeneratorFactory {

    private static class Rule
    {
        final String fakerPath;
        /**
         * Called as predicate.test(normalisedName, candidate), so endsWith checks the name's
         * suffix and matches treats the candidate as a regular expression over the whole name.
         */
        final BiPredicate<String, String> predicate;
        final List<String> candidates;

        public Rule(String fakerPath, BiPredicate<String, String> predicate, List<String> candidates)
        {
            this.fakerPath = fakerPath;
            this.predicate = predicate;
            this.candidates = candidates;
        }
    }

    /**
     * The varargs become the candidate list, and a name matches the rule if any one candidate
     * does.
     */
    private static Rule rule(String fakerPath, BiPredicate<String, String> predicate, String ...candidates)
    {
        return new Rule(fakerPath, predicate, Arrays.asList(candidates));
    }

    // Rules are checked in order; the first one matching the normalised attribute name wins
    private static final List<Rule> mappings = ImmutableList
        .<Rule>builder()
        .add(rule("name.name", String::endsWith, "full_name"))
        .add(rule("name.first_name", String::endsWith, "first_name", "f_name", "given_name"))
        .add(rule("name.last_name", String::endsWith, "last_name", "l_name", "surname", "family_name"))
        .add(rule("name.username", String::endsWith, "username", "user_name"))
        .add(rule("id.uuid", String::contains, "uuid"))
        .add(rule("id.alphanumeric_id", String::endsWith, "id"))
        .add(rule("lorem.sentence", String::endsWith, "title", "subtitle", "sub_title", "heading"))
        .add(rule("lorem.paragraph", String::endsWith, "body", "description", "content", "teaser", "synopsis", "summary", "abstract", "message"))
        .add(rule("lorem.word", String::endsWith, "tag", "label"))
        .add(rule("currency.code", String::contains, "currency"))
        .add(rule("country.code2", String::endsWith, "country_code"))
        .add(rule("country.name", String::endsWith, "country"))
        .add(rule("address.state", String::endsWith, "state"))
        .add(rule("gender.types", String::endsWith, "gender", "sex"))
        .add(rule("avatar.image", String::contains, "avatar", "image", "picture"))
        .add(rule("address.street_address", String::matches, ".*address.*line.*1.*"))
        .add(rule("address.secondary_address", String::matches, ".*address.*line.*[2-9].*"))
        .add(rule("address.street_name", String::contains, "street"))
        .add(rule("address.city_name", String::contains, "city"))
        .add(rule("address.zipCode", String::contains, "postcode", "postal_code", "zipcode", "zip_code", "zip"))
        .add(rule("address.host", String::contains, "postcode", "postal_code", "zipcode", "zip_code", "zip"))
        .add(rule("address.building_number", String::contains, "house_number", "building_number"))
        .add(rule("phone_number.phone_number", String::endsWith, "phone", "phone_number"))
        .add(rule("uri.url", String::endsWith, "uri", "url"))
        .add(rule("date_and_time.birthday", String::endsWith, "date_of_birth", "dob", "birthday", "birth_date"))
        .add(rule("date_and_time.past_date_time", String::contains, "date", "date_time", "time"))
        .add(rule("name.name", String::endsWith, "name"))
        .build();

    @Override
    public Optional<DataGenerator<?>> create(Faker faker, Random random, AttributeWithSchema parameter) {
        var maybeFakerPath = parameter.schema.getExtension("x-faker");
        // A string x-faker extension wins even for anonymous attributes; a value of any other type
        // is ignored and name matching goes ahead.
        if (maybeFakerPath.isPresent() && maybeFakerPath.get() instanceof String) {
            var fakerPath = (String)maybeFakerPath.get();
            return Optional.of(new FakerGenerator(faker, random, parameter.schema, fakerPath));
        }
        if (parameter.name == null) return Optional.empty();
        var normalisedName = Inflector.getInstance().underscore(parameter.name);
        // Order settles overlaps: date_of_birth hits the birthday rule before the contains-date
        // rule, and first_name is caught before the trailing catch-all on name. For a name
        // normalised to user_id, no earlier rule matches, so the endsWith id rule gives
        // id.alphanumeric_id.
        var maybeRule = mappings
            .stream()
            .filter(rule -> rule.candidates.stream().anyMatch(candidate -> rule.predicate.test(normalisedName, candidate)))
            .findFirst();
        return maybeRule.map(rule -> new FakerGenerator(faker, random, parameter.schema, rule.fakerPath));
    }
}
