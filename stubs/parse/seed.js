// Seeds the replacement for the app's Parse backend from seed.json, through the REST API with the master key.
const url = 'http://127.0.0.1:1337/parse/';
const headers = {'X-Parse-Application-Id': 'torratix', 'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY, 'Content-Type': 'application/json'};
async function call(path, body) {
  const res = await fetch(url + path, {method: 'POST', headers, body: JSON.stringify(body)});
  const json = await res.json();
  if (!res.ok) throw new Error(path + ': ' + JSON.stringify(json));
  return json;
}
async function create(className, rows) {
  const made = [];
  for (const row of rows) made.push(await call('classes/' + className, row));
  return made;
}
(async () => {
  const foods = require('./seed.json').FoodData;
  const tokens = [...new Set(foods.flatMap(f => f.search))];
  const ids = (await create('SearchToken', tokens.map(token => ({token})))).map(r => r.objectId);
  const pointer = t => ({__type: 'Pointer', className: 'SearchToken', objectId: ids[tokens.indexOf(t)]});
  await create('FoodData', foods.map(({search, ...f}) => ({...f, searchTerms: search.map(pointer)})));
  await call('schemas/SuggestedFood', {className: 'SuggestedFood', fields: {user_suggestion: {type: 'String'}, email: {type: 'String'}}});
  console.log('seeded ' + foods.length + ' foods, ' + tokens.length + ' search tokens');
})().catch(e => { console.error(e.message); process.exit(1); });
